/*
 * One port entry of a service endpoint: protocol, target port and published port, bound from
 * PascalCase keys.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseServiceEndpointPort {
	@JSONField(name = "Protocol")
	private String protocol;
	/**
	 * Ports are primitive ints, so a missing TargetPort or PublishedPort reads as 0.
	 */
	@JSONField(name = "TargetPort")
	private int targetPort;
	@JSONField(name = "PublishedPort")
	private int publishedPort;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getTargetPort() {
		return targetPort;
	}

	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}

	public int getPublishedPort() {
		return publishedPort;
	}

	public void setPublishedPort(int publishedPort) {
		this.publishedPort = publishedPort;
	}
}
