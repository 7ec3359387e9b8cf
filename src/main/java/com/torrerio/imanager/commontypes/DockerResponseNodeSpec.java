/*
 * Node spec part of a node response, bound by fastjson from the PascalCase keys Name, Role,
 * Availability and Labels.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

public class DockerResponseNodeSpec {
	@JSONField(name = "Name")
	private String name;
	/**
	 * Role and availability stay free strings; no values are checked here.
	 */
	@JSONField(name = "Role")
	private String role;
	@JSONField(name = "Availability")
	private String availability;
	/**
	 * Node labels as a string-to-string map, null when the response omits Labels.
	 */
	@JSONField(name = "Labels")
	private Map<String, String> labels;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getAvailability() {
		return availability;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	public Map<String, String> getLabels() {
		return labels;
	}

	public void setLabels(Map<String, String> labels) {
		this.labels = labels;
	}
}
