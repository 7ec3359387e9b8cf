/*
 * Per-user query request narrowed by app-set type and a multi-node flag.
 */
package com.torrerio.imanager.commontypes;

public class AppSetQueryRequest extends QueryRequestByUser {
	public String appSetType;
	public boolean isMultiNode;

	public AppSetQueryRequest() {
	}
}
