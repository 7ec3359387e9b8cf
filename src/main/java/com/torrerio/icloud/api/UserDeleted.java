/*
 * Takes the names of deleted users and returns a list of OperationResult.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.OperationResult;

import java.util.List;

public interface UserDeleted {

	List<OperationResult> deleted(String[] userNames);
}
