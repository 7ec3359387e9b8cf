/*
 * Writes a localized message as an entry on one or more timelines through the transaction DAO,
 * storing each entry as the message key plus its formatted text, and clears the entries of given
 * timelines.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.dao.TransactionDao;

public class TimelineImpl implements Timeline {

	private TransactionDao transactionDao;

	public void setTransactionDao(TransactionDao transactionDao) {
		this.transactionDao = transactionDao;
	}

	@Override
	public void insert(long timelineId, LocaleMessage<?> message) {
		transactionDao.insertTimelineEntry(timelineId, LocaleMessages.key(message), LocaleMessages.format(message));
	}

	@Override
	public void insert(long[] timelineIds, LocaleMessage<?> message) {
		if (timelineIds == null) {
			return;
		}
		// Key and text are computed once and reused for every timeline; a null array writes
		// nothing and an empty one loops zero times.
		String key = LocaleMessages.key(message);
		String text = LocaleMessages.format(message);
		for (long timelineId : timelineIds) {
			transactionDao.insertTimelineEntry(timelineId, key, text);
		}
	}

	@Override
	public void clear(long[] timelineIds) {
		transactionDao.deleteTimelineEntries(timelineIds);
	}
}
