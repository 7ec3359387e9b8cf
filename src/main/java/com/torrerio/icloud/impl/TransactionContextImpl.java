/*
 * Forwards step reports from a running task to the transaction DAO. Each call updates one field of
 * the step named by its content id: a message is stored as formatted text rather than as a key,
 * and progress and status pass through unchanged.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.dao.TransactionDao;

/**
 * Records what the steps of a running task report: their status, progress and last message.
 */
public class TransactionContextImpl implements TransactionContext {

	private TransactionDao transactionDao;

	public void setTransactionDao(TransactionDao transactionDao) {
		this.transactionDao = transactionDao;
	}

	@Override
	public void message(String stepContentId, LocaleMessage<?> message) {
		transactionDao.updateStepMessage(stepContentId, LocaleMessages.format(message));
	}

	@Override
	public void progress(String stepContentId, float progress) {
		transactionDao.updateStepProgress(stepContentId, progress);
	}

	@Override
	public void stepStatus(String stepContentId, TransactionStep.StepStatus status) {
		transactionDao.updateStepStatus(stepContentId, status);
	}
}
