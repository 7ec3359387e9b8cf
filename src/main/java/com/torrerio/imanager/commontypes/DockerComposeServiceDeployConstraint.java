/*
 * Bean model of a deploy placement block: constraint expressions, spread preferences and a
 * per-node replica cap.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class DockerComposeServiceDeployConstraint {
	private List<String> constraints;
	private List<Object> preferences;
	/**
	 * Integer, so an absent cap stays null; getMax_replicas_per_node exposes it under the compose
	 * key max_replicas_per_node.
	 */
	private Integer maxReplicasPerNode;

	public List<String> getConstraints() {
		return constraints;
	}

	public void setConstraints(List<String> constraints) {
		this.constraints = constraints;
	}

	public List<Object> getPreferences() {
		return preferences;
	}

	public void setPreferences(List<Object> preferences) {
		this.preferences = preferences;
	}

	public Integer getMax_replicas_per_node() {
		return maxReplicasPerNode;
	}

	public void setMax_replicas_per_node(Integer maxReplicasPerNode) {
		this.maxReplicasPerNode = maxReplicasPerNode;
	}
}
