/*
 * Pairs one URL template with one internal port string. It compares and hashes on both values, so
 * RuleTemplate's list of these matches entry by entry.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RuleUrlTemplate {

	private String urlTemplate;

	private String internalPort;

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}

	public String getInternalPort() {
		return internalPort;
	}

	public void setInternalPort(String internalPort) {
		this.internalPort = internalPort;
	}

	@Override
	public boolean equals(Object o) {
		// Null or another runtime class is never equal; both strings must match, and two nulls
		// count as equal.
		if (o == null || getClass() != o.getClass()) return false;

		RuleUrlTemplate that = (RuleUrlTemplate) o;

		return new EqualsBuilder()
				.append(urlTemplate, that.urlTemplate)
				.append(internalPort, that.internalPort)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(urlTemplate)
				.append(internalPort)
				.hashCode();
	}
}
