/*
 * Declares links between subject, target and operation ids, all numeric, removable in bulk.
 */
package com.torrerio.imanager.dao;

public interface OperationControlDao {
	
	void insert(long subjectId,long targetId, long operationId);
	
	void removeBySubjectId(long[] subjectId);
	
	void removeByTargetId(long[] targetId);
	
	void include(long targetId,long[] subjectId);
	
	void removeIncludes(long[] targetId,long[] subjectId);
	
	

}
