/*
 * fastjson target for one service from the Docker Engine API: its ID, Spec and Endpoint keys, the
 * latter two mapped into nested response types.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

public class DockerResponseService {
	@JSONField(name = "ID")
	private String id;
	@JSONField(name = "Spec")
	private DockerResponseServiceSpec spec;
	/**
	 * Endpoint carries the service's published ports.
	 */
	@JSONField(name = "Endpoint")
	private DockerResponseServiceEndpoint endpoint;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DockerResponseServiceSpec getSpec() {
		return spec;
	}

	public void setSpec(DockerResponseServiceSpec spec) {
		this.spec = spec;
	}

	public DockerResponseServiceEndpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(DockerResponseServiceEndpoint endpoint) {
		this.endpoint = endpoint;
	}
}
