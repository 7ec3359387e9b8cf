/*
 * fastjson target for one task from the Docker Engine API: the service and node it belongs to and
 * its status, from ServiceID, NodeID and Status.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseTask {
	@JSONField(name = "ServiceID")
	private String serviceID;
	@JSONField(name = "NodeID")
	private String nodeID;
	/**
	 * Status nests the state and the container status.
	 */
	@JSONField(name = "Status")
	private DockerResponseTaskStatus status;

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public DockerResponseTaskStatus getStatus() {
		return status;
	}

	public void setStatus(DockerResponseTaskStatus status) {
		this.status = status;
	}
}
