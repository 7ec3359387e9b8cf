/*
 * Query request narrowed by from and to bounds, both held as longs.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.QueryRequest;

public class QueryAlarmHistoryRequest extends QueryRequest {
	public long from;
	public long to;

	public QueryAlarmHistoryRequest() {
	}
}
