/*
 * Chooses how an nginx agent is reached: built-in machines get a client that runs commands through
 * the Docker VM management client by uuid, and others get an SSH-backed client.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.SSHClientManager;
import com.torrerio.icloud.impl.SSHClientFactory;
import com.torrerio.imanager.api.NginxAgentClient;
import com.torrerio.imanager.api.NginxAgentClientFactory;

public class NginxAgentClientFactoryImpl implements NginxAgentClientFactory {

	private SSHClientManager clientManager;
	private VmManagementDockerClientForiManager vmManagementDockerClient;

	public void setClientManager(SSHClientManager clientManager) {
		this.clientManager = clientManager;
	}

	public void setVmManagementDockerClientForiManager(
			VmManagementDockerClientForiManager vmManagementDockerClientForiManager) {
		this.vmManagementDockerClient = vmManagementDockerClientForiManager;
	}

	/**
	 * For builtIn, the ip and password are ignored. Otherwise each call builds a new SSH client
	 * that logs in as root with the given password and the shared client manager, then wraps it in
	 * a new NginxAgentClientImpl.
	 */
	@Override
	public NginxAgentClient getClient(boolean builtIn, String uuid, String ip,
			String password) {
		if (builtIn) {
			return new NginxAgentClientForDocker(vmManagementDockerClient, uuid);
		}
		NginxAgentClientImpl client = new NginxAgentClientImpl();
		SSHClientFactory factory = new SSHClientFactory();
		factory.setIp(ip);
		factory.setUsername("root");
		factory.setPassword(password);
		factory.setSSHClientManager(this.clientManager);
		client.setSSHClient(factory.create());
		return client;
	}

	/**
	 * Always takes the Docker route, as in the builtIn case.
	 */
	@Override
	public NginxAgentClient getClient(String uuid) {
		return new NginxAgentClientForDocker(vmManagementDockerClient, uuid);
	}

}
