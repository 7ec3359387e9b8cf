/*
 * Endpoint part of a service response, holding the port list read from Ports.
 */
package com.torrerio.imanager.commontypes;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class DockerResponseServiceEndpoint {
	/**
	 * Starts as an empty list, so it is not null when Ports is absent.
	 */
	@JSONField(name = "Ports")
	private List<DockerResponseServiceEndpointPort> ports = new ArrayList<DockerResponseServiceEndpointPort>();

	public List<DockerResponseServiceEndpointPort> getPorts() {
		return ports;
	}

	public void setPorts(List<DockerResponseServiceEndpointPort> ports) {
		this.ports = ports;
	}
}
