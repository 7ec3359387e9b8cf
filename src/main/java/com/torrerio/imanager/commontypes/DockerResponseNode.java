/*
 * fastjson target for one swarm node from the Docker Engine API. Each field's JSONField name gives
 * the PascalCase key it binds to, such as ID and Spec, while the Java accessors keep camelCase
 * names. Version, spec, description and status each map into their own nested response type.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseNode {
	@JSONField(name = "ID")
	private String id;
	/**
	 * Version holds the node's object version index.
	 */
	@JSONField(name = "Version")
	private DockerResponseNodeVersion version;
	@JSONField(name = "Spec")
	private DockerResponseNodeSpec spec;
	@JSONField(name = "Description")
	private DockerResponseNodeDescription description;
	@JSONField(name = "Status")
	private DockerResponseNodeStatus status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DockerResponseNodeVersion getVersion() {
		return version;
	}

	public void setVersion(DockerResponseNodeVersion version) {
		this.version = version;
	}

	public DockerResponseNodeSpec getSpec() {
		return spec;
	}

	public void setSpec(DockerResponseNodeSpec spec) {
		this.spec = spec;
	}

	public DockerResponseNodeDescription getDescription() {
		return description;
	}

	public void setDescription(DockerResponseNodeDescription description) {
		this.description = description;
	}

	public DockerResponseNodeStatus getStatus() {
		return status;
	}

	public void setStatus(DockerResponseNodeStatus status) {
		this.status = status;
	}
}
