/*
 * One create-page rule block holding a list of rule items.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class RuleCreateAppSetPage {
	private List<RuleItem> item;

	public List<RuleItem> getItem() {
		return item;
	}

	public void setItem(List<RuleItem> item) {
		this.item = item;
	}
}
