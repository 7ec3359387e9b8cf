/*
 * Records subject–target permissions and subject inclusion links through the DAO and adds no logic
 * beyond shaping arguments. Where the DAO takes arrays, single ids are wrapped in one-element
 * arrays. The array-to-array forms loop and issue one DAO call per including subject.
 */
package com.torrerio.imanager.components.impl;

import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.dao.OperationControlDao;

public class OperationControlMisComponentImpl implements OperationControlMisComponent {
	private OperationControlDao operationControlDao;

	public void setOperationControlDao(OperationControlDao operationControlDao) {
		this.operationControlDao = operationControlDao;
	}

	@Override
	public void insert(long subjectId, long targetId, long permisson) {
		this.operationControlDao.insert(subjectId, targetId, permisson);
	}


	
	@Override
	public void subjectRemoved(long[] subjectIds) {
		this.operationControlDao.removeBySubjectId(subjectIds);
		
	}


	@Override
	public void targetRemoved(long[] triggerIds) {
		this.operationControlDao.removeByTargetId(triggerIds);
	}


	@Override
	public void include(long subjectId, long[] includedSubjectIds) {
		this.operationControlDao.include(subjectId, includedSubjectIds);
	}


	@Override
	public void removeIncluding(long includingSubjectId, long[] includedSubjectIds) {
		// The single including id becomes a one-element array, so the DAO receives arrays on both
		// sides.
		this.operationControlDao.removeIncludes(new long[]{includingSubjectId}, includedSubjectIds);
		
	}


	@Override
	public void removeIncluding(long[] includingSubjectIds, long includedSubjectId) {
		this.operationControlDao.removeIncludes(includingSubjectIds, new long[]{includedSubjectId});		
	}


	@Override
	public void removeIncluding(long[] includingSubjectIds, long[] includedSubjectIds) {
		// Makes one removeIncludes call per including id, each with the whole included list; an
		// empty including array makes no call.
		for (long includingSubjectId : includingSubjectIds) {
			this.removeIncluding(includingSubjectId, includedSubjectIds);
		}	
	}


	@Override
	public void include(long[] toIncludingSubjectIds, long[] toBeIncludedSubjectIds) {
		for (long subjectId : toIncludingSubjectIds) {
			this.include(subjectId, toBeIncludedSubjectIds);
		}			
	}




}
