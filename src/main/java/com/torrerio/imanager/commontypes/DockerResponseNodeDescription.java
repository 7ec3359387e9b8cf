/*
 * Node description part of a node response: host name and a resources map with string values, read
 * from Hostname and Resources.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

public class DockerResponseNodeDescription {
	@JSONField(name = "Hostname")
	private String hostname;
	@JSONField(name = "Resources")
	private Map<String, String> resources;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Map<String, String> getResources() {
		return resources;
	}

	public void setResources(Map<String, String> resources) {
		this.resources = resources;
	}
}
