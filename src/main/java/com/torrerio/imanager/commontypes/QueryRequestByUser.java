/*
 * Query request extended with an int userId field.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.QueryRequest;

public class QueryRequestByUser extends QueryRequest {
	public int userId;

	public QueryRequestByUser() {
	}
}
