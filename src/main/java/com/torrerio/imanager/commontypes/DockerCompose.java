/*
 * Bean model of a whole compose document: a version string and the top-level services, networks,
 * volumes, configs and secrets maps.
 */
package com.torrerio.imanager.commontypes;

import java.util.Map;

public class DockerCompose {
	private String version;
	/**
	 * Services are keyed by their compose service name; each value is fully typed as
	 * DockerComposeService.
	 */
	private Map<String, DockerComposeService> services;
	/**
	 * The other top-level sections stay Map<String, Object>, so any nested shape survives a round
	 * trip without a dedicated type.
	 */
	private Map<String, Object> networks;
	private Map<String, Object> volumes;
	private Map<String, Object> configs;
	private Map<String, Object> secrets;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Map<String, DockerComposeService> getServices() {
		return services;
	}

	public void setServices(Map<String, DockerComposeService> services) {
		this.services = services;
	}

	public Map<String, Object> getNetworks() {
		return networks;
	}

	public void setNetworks(Map<String, Object> networks) {
		this.networks = networks;
	}

	public Map<String, Object> getVolumes() {
		return volumes;
	}

	public void setVolumes(Map<String, Object> volumes) {
		this.volumes = volumes;
	}

	public Map<String, Object> getConfigs() {
		return configs;
	}

	public void setConfigs(Map<String, Object> configs) {
		this.configs = configs;
	}

	public Map<String, Object> getSecrets() {
		return secrets;
	}

	public void setSecrets(Map<String, Object> secrets) {
		this.secrets = secrets;
	}
}
