/*
 * Builds SSH clients for one configured host and account by handing the three settings to the
 * SSHClientManager.
 */
package com.torrerio.icloud.impl;

import com.google.common.base.Preconditions;
import com.torrerio.icloud.api.SSHClient;
import com.torrerio.icloud.api.SSHClientManager;

public class SSHClientFactory {

	private String ip;
	private String username;
	private String password;
	private SSHClientManager sshClientManager;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSSHClientManager(SSHClientManager sshClientManager) {
		this.sshClientManager = sshClientManager;
	}

	public SSHClient create() {
		// Guava's checkState throws IllegalStateException when the manager was never set; ip,
		// username and password are passed on exactly as set, even when null.
		Preconditions.checkState(sshClientManager != null, "SSHClientManager is not set.");
		return sshClientManager.get(ip, username, password);
	}
}
