/*
 * Mode part of a service spec; only the Replicated key is mapped.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseServiceSpecMode {
	/**
	 * Stays null when the JSON has no Replicated key.
	 */
	@JSONField(name = "Replicated")
	private DockerResponseServiceSpecModeReplicated replicated;

	public DockerResponseServiceSpecModeReplicated getReplicated() {
		return replicated;
	}

	public void setReplicated(DockerResponseServiceSpecModeReplicated replicated) {
		this.replicated = replicated;
	}
}
