/*
 * Container status part of a task, holding only the ContainerID bound by fastjson.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseTaskContainerStatus {
	@JSONField(name = "ContainerID")
	private String containerID;

	public String getContainerID() {
		return containerID;
	}

	public void setContainerID(String containerID) {
		this.containerID = containerID;
	}
}
