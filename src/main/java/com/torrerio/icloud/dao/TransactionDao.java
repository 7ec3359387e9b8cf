package com.torrerio.icloud.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.TimelineEntry;
import com.torrerio.icloud.commontypes.TransactionInfo;
import com.torrerio.icloud.commontypes.TransactionStep;

import java.util.List;

public interface TransactionDao {

	/**
	 * Creates a timeline and returns the id that insertTimelineEntry and getTimelineEntries take.
	 */
	long insertTimeline();

	void insertTransaction(TransactionInfo transaction);

	TransactionInfo getTransaction(String id);

	Page<TransactionInfo> queryTransactions(QueryRequest request);

	boolean updateStatus(String id, TransactionStep.StepStatus status, String error);

	boolean updateCurrentStep(String id, int currentStep);

	/**
	 * position is the index of the step about to begin, and task is the state saved before it;
	 * getUnfinishedTasks reads both back.
	 */
	void updateTaskState(String id, int position, byte[] task);

	/** the transactions whose task has not ended, oldest first */
	List<TaskState> getUnfinishedTasks();

	boolean updateStepStatus(String stepId, TransactionStep.StepStatus status);

	boolean updateStepProgress(String stepId, float progress);

	boolean updateStepMessage(String stepId, String message);

	void insertTimelineEntry(long timelineId, String messageKey, String message);

	List<TimelineEntry> getTimelineEntries(long timelineId);

	/**
	 * Takes the ids that insertTimeline returned.
	 */
	void deleteTimelineEntries(long[] timelineIds);

	/** A task that runs: the serialized task before the step at position (in the order of its steps) began. */
	class TaskState {
		public String id;
		public int position;
		public byte[] task;
	}
}
