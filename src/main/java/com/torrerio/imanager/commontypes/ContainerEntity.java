/*
 * Bean identifying a container by its id and name together with the id of the node it belongs to;
 * accessors only read or write fields.
 */
package com.torrerio.imanager.commontypes;

public class ContainerEntity {
	private String id;
	private String name;
	private String nodeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
}
