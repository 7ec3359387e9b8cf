/*
 * Status part of a task response: a state string and nested container status, from the keys State
 * and ContainerStatus.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseTaskStatus {
	@JSONField(name = "State")
	private String state;
	/**
	 * Null when the response has no ContainerStatus key.
	 */
	@JSONField(name = "ContainerStatus")
	private DockerResponseTaskContainerStatus containerStatus;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public DockerResponseTaskContainerStatus getContainerStatus() {
		return containerStatus;
	}

	public void setContainerStatus(DockerResponseTaskContainerStatus containerStatus) {
		this.containerStatus = containerStatus;
	}
}
