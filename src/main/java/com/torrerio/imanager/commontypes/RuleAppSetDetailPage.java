/*
 * Detail-page rules for an app set: a summary, a description and a list of service templates, all
 * set and returned by reference without copying.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class RuleAppSetDetailPage {
	private String summary;
	private String description;
	private List<RuleTemplate> serviceTemplates;

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<RuleTemplate> getServiceTemplates() {
		return serviceTemplates;
	}

	public void setServiceTemplates(List<RuleTemplate> serviceTemplates) {
		this.serviceTemplates = serviceTemplates;
	}
}
