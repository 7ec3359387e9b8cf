/*
 * Bean model of a compose service's deploy block: mode, replica count, labels, placement and raw
 * maps for resources and the restart, update and rollback policies. Snake_case accessor names such
 * as getRestart_policy make accessor-based mappers use the compose keys.
 */
package com.torrerio.imanager.commontypes;

import java.util.Map;

public class DockerComposeServiceDeploy {
	private String mode;
	/**
	 * Integer rather than int, so a missing replicas key stays null instead of reading as 0
	 * replicas.
	 */
	private Integer replicas;
	/**
	 * Labels may be a map or a list of key=value strings.
	 */
	private Object labels;
	/**
	 * The placement block, typed as DockerComposeServiceDeployConstraint, carrying constraints,
	 * preferences and the per-node replica cap.
	 */
	private DockerComposeServiceDeployConstraint placement;
	/**
	 * Resources stay a raw map of limits and reservations.
	 */
	private Map<String, Object> resources;
	private Map<String, Object> restartPolicy;
	private Map<String, Object> updateConfig;
	private Map<String, Object> rollbackConfig;
	private String endpointMode;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Integer getReplicas() {
		return replicas;
	}

	public void setReplicas(Integer replicas) {
		this.replicas = replicas;
	}

	public Object getLabels() {
		return labels;
	}

	public void setLabels(Object labels) {
		this.labels = labels;
	}

	public DockerComposeServiceDeployConstraint getPlacement() {
		return placement;
	}

	public void setPlacement(DockerComposeServiceDeployConstraint placement) {
		this.placement = placement;
	}

	public Map<String, Object> getResources() {
		return resources;
	}

	public void setResources(Map<String, Object> resources) {
		this.resources = resources;
	}

	public Map<String, Object> getRestart_policy() {
		return restartPolicy;
	}

	public void setRestart_policy(Map<String, Object> restartPolicy) {
		this.restartPolicy = restartPolicy;
	}

	public Map<String, Object> getUpdate_config() {
		return updateConfig;
	}

	public void setUpdate_config(Map<String, Object> updateConfig) {
		this.updateConfig = updateConfig;
	}

	public Map<String, Object> getRollback_config() {
		return rollbackConfig;
	}

	public void setRollback_config(Map<String, Object> rollbackConfig) {
		this.rollbackConfig = rollbackConfig;
	}

	public String getEndpoint_mode() {
		return endpointMode;
	}

	public void setEndpoint_mode(String endpointMode) {
		this.endpointMode = endpointMode;
	}
}
