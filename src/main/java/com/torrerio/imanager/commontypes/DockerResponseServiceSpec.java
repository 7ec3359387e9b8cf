/*
 * Spec part of a service response: the service name and its mode, from Name and Mode.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseServiceSpec {
	@JSONField(name = "Name")
	private String name;
	@JSONField(name = "Mode")
	private DockerResponseServiceSpecMode mode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DockerResponseServiceSpecMode getMode() {
		return mode;
	}

	public void setMode(DockerResponseServiceSpecMode mode) {
		this.mode = mode;
	}
}
