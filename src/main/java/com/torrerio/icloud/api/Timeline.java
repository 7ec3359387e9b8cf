/*
 * Inserts a localized message into one or several timelines by id, and clears timelines.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.LocaleMessage;

public interface Timeline {

	void insert(long timelineId, LocaleMessage<?> message);

	void insert(long[] timelineIds, LocaleMessage<?> message);

	void clear(long[] timelineIds);
}
