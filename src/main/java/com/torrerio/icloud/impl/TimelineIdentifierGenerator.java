package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.LongIdentifierGenerator;
import com.torrerio.icloud.dao.TransactionDao;

/**
 * Ids of new timelines, from the same sequence as the timelines of the transactions, so that the timeline of one
 * thing is never that of another.
 */
public class TimelineIdentifierGenerator implements LongIdentifierGenerator {

	private TransactionDao transactionDao;

	public void setTransactionDao(TransactionDao transactionDao) {
		this.transactionDao = transactionDao;
	}

	@Override
	public long next() {
		// Every call inserts a new timeline row and returns its id, so an id drawn but never used
		// still leaves a timeline behind.
		return transactionDao.insertTimeline();
	}
}
