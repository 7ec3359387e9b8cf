/*
 * Root of the app-set page rules: settings for the create page, the list page and the detail page,
 * each set and returned by reference without copying.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class Rule {
	/**
	 * Each entry holds its own list of rule items, and each item carries its own validations.
	 */
	private List<RuleCreateAppSetPage> createAppSetPage;
	private RuleAppSetListPage appSetListPage;
	private RuleAppSetDetailPage appSetDetailPage;

	public List<RuleCreateAppSetPage> getCreateAppSetPage() {
		return createAppSetPage;
	}

	public void setCreateAppSetPage(List<RuleCreateAppSetPage> createAppSetPage) {
		this.createAppSetPage = createAppSetPage;
	}

	public RuleAppSetListPage getAppSetListPage() {
		return appSetListPage;
	}

	public void setAppSetListPage(RuleAppSetListPage appSetListPage) {
		this.appSetListPage = appSetListPage;
	}

	public RuleAppSetDetailPage getAppSetDetailPage() {
		return appSetDetailPage;
	}

	public void setAppSetDetailPage(RuleAppSetDetailPage appSetDetailPage) {
		this.appSetDetailPage = appSetDetailPage;
	}
}
