/*
 * Per-service creation parameters for a multi-node app set: a service name, a list of port
 * entries, one replication setting and a list of placement entries. All fields start null and
 * equals is not overridden, so instances compare by identity.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

/**
 * 多主机创建应用集请求参数
 */
public class MultiNodeRequestParam {
	
	private String serviceName;
	
	private List<MultiNodeRequestParamPort> port;	
	
	private MultiNodeRequestParamReplicate replicate;
	
	private List<MultiNodeRequestParamPlacement> placement;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public List<MultiNodeRequestParamPort> getPort() {
		return port;
	}

	public void setPort(List<MultiNodeRequestParamPort> port) {
		this.port = port;
	}

	public MultiNodeRequestParamReplicate getReplicate() {
		return replicate;
	}

	public void setReplicate(MultiNodeRequestParamReplicate replicate) {
		this.replicate = replicate;
	}

	public List<MultiNodeRequestParamPlacement> getPlacement() {
		return placement;
	}

	public void setPlacement(List<MultiNodeRequestParamPlacement> placement) {
		this.placement = placement;
	}
	
}
