/*
 * A single operation taking request content text and a user name.
 */
package com.torrerio.icloud.api;

public interface DataService {

	void grantData(String applyContent, String userName);
}
