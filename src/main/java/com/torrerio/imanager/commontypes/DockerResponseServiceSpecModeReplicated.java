/*
 * Replicated mode of a service spec, holding the Replicas count; a missing count reads as 0.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseServiceSpecModeReplicated {
	@JSONField(name = "Replicas")
	private int replicas;

	public int getReplicas() {
		return replicas;
	}

	public void setReplicas(int replicas) {
		this.replicas = replicas;
	}
}
