/*
 * Adds an IP and port to the inherited Docker config and builds a host URL from them.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.StringUtils;

public class DockerConfig extends com.torrerio.icloud.commontypes.DockerConfig {
	private static final String defaultProtocol = "tcp";
	private String dockerIP;
	private String dockerPort;

	public String getDockerIP() {
		return dockerIP;
	}

	public void setDockerIP(String dockerIP) {
		this.dockerIP = dockerIP;
	}

	public String getDockerPort() {
		return dockerPort;
	}

	public void setDockerPort(String dockerPort) {
		this.dockerPort = dockerPort;
	}

	public String getDockerHost() {
		String protocol = StringUtils.defaultIfBlank(getProtocol(), defaultProtocol);
		return protocol + "://" + dockerIP + ":" + dockerPort;
	}
}
