/*
 * Jackson-mapped pair of a name and a type configuration; unknown JSON properties are skipped
 * rather than failing.
 */
package com.torrerio.imanager.commontypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppTypeInfo {
	private String name;
	private AbstractAppTypeConfig config;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored config through the wider AppTypeConfig type.
	 */
	public AppTypeConfig getConfig() {
		return config;
	}

	public void setConfig(AbstractAppTypeConfig config) {
		this.config = config;
	}
}
