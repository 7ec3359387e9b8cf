/*
 * A paging request for alarms that adds nothing beyond currentPage and pageSize.
 */
package com.torrerio.icloud.commontypes;

public class QueryAlarmsRequest extends QueryRequest {
}
