/*
 * List-page rules for an app set, holding one service template by reference.
 */
package com.torrerio.imanager.commontypes;

public class RuleAppSetListPage {
	private RuleTemplate serviceTemplate;

	public RuleTemplate getServiceTemplate() {
		return serviceTemplate;
	}

	public void setServiceTemplate(RuleTemplate serviceTemplate) {
		this.serviceTemplate = serviceTemplate;
	}
}
