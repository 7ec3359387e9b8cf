/*
 * Adapts the nginx agent client to a VM reached through the Docker VM management client, addressed
 * by the uuid fixed at construction.
 */
package com.torrerio.imanager.impl;

import com.torrerio.imanager.api.NginxAgentClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class NginxAgentClientForDocker implements NginxAgentClient {

	private VmManagementDockerClientForiManager vmManagementDockerClient;
	private String vmUuid;

	/**
	 * Runs each command in the given order and returns an empty string, because the commands'
	 * outputs are not collected.
	 */
	@Override
	public String execute(String... commands) {
		for (String command : commands) {
			vmManagementDockerClient.execCommand(vmUuid, command);
		}
		return "";
	}

	@Override
	public void upload(InputStream input, String remotePath) throws IOException {
		// Splits the remote path into a directory and a file name; for example,
		// /etc/nginx/nginx.conf gives /etc/nginx/ and nginx.conf.
		File f = new File(remotePath);
		String fileName = f.getName();
		String path = StringUtils.remove(remotePath, fileName);
		vmManagementDockerClient.upload(vmUuid, path, fileName, input);
	}

	@Override
	public void dispose() {
		// 无需释放资源
	}

	public NginxAgentClientForDocker(
			VmManagementDockerClientForiManager vmManagementDockerClient,
			String vmUuid) {
		this.vmManagementDockerClient = vmManagementDockerClient;
		this.vmUuid = vmUuid;
	}

}
