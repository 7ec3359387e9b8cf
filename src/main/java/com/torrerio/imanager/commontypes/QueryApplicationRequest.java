/*
 * Per-user query request that also carries a type string.
 */
package com.torrerio.imanager.commontypes;

public class QueryApplicationRequest extends QueryRequestByUser {
	public String type;

	public QueryApplicationRequest() {
	}
}
