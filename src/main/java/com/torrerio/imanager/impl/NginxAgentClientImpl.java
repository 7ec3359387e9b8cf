/*
 * Implements the nginx agent client by passing every call to an SSH client, which must be set
 * through setSSHClient before use.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.SSHClient;
import com.torrerio.imanager.api.NginxAgentClient;

import java.io.IOException;
import java.io.InputStream;

public class NginxAgentClientImpl implements NginxAgentClient {

	private SSHClient sshClient;

	@Override
	public String execute(String... commands) throws IOException {
		return sshClient.execute(commands);
	}

	@Override
	public void upload(InputStream input, String remotePath) throws IOException {
		sshClient.upload(input, remotePath);
	}

	public void setSSHClient(SSHClient sshClient) {
		this.sshClient = sshClient;
	}

	/**
	 * Disposal is passed on to the SSH client this object holds.
	 */
	@Override
	public void dispose() {
		sshClient.dispose();
	}

}
