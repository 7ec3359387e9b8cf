package com.torrerio.imanager.impl;

import com.torrerio.imanager.api.NginxAgentClient;

import org.apache.commons.lang3.StringUtils;

/**
 * The nginx agent clients of a platform whose nodes may be containers: on the Docker platform an nginx node made
 * by iManager is a container without SSH, reached like the built-in one through docker exec and archive; nodes
 * imported by address (no container id) are reached through SSH.
 */
public class ContainerNginxAgentClientFactory extends NginxAgentClientFactoryImpl {

	private VmManagementFactory vmManagementFactory;

	public void setVmManagementFactory(VmManagementFactory vmManagementFactory) {
		this.vmManagementFactory = vmManagementFactory;
	}

	@Override
	public NginxAgentClient getClient(boolean builtIn, String uuid, String ip, String password) {
		// The container path is taken only for a non-built-in node with a uuid on Docker.
		// vmManagementFactory is consulted only then, but it must be set before such a call.
		if (!builtIn && StringUtils.isNotBlank(uuid) && vmManagementFactory.isDocker()) {
			return getClient(uuid);
		}
		return super.getClient(builtIn, uuid, ip, password);
	}
}
