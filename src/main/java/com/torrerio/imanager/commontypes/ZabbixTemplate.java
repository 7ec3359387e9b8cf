/*
 * Describes a template by its id, host, name and description as a mutable bean; the id accessors
 * use the run-together spelling getTemplateid. Equality and hash code cover all four fields, so
 * two copies of one template whose descriptions differ compare unequal.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixTemplate {

	private String templateId;
	private String host;
	private String name;
	private String description;

	public String getTemplateid() {
		return templateId;
	}

	public void setTemplateid(String templateid) {
		this.templateId = templateid;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		// The fields are listed in the same order as in equals, which keeps equal templates on
		// equal hash codes.
		return new HashCodeBuilder().append(templateId).append(host).append(name).append(description).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixTemplate template = (ZabbixTemplate) obj;
		return new EqualsBuilder().append(templateId, template.templateId).append(host, template.host)
				.append(name, template.name).append(description, template.description).isEquals();
	}
}
