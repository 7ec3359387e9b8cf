/*
 * Chooses a VmManagementClient by platform. On Docker it returns the Spring bean
 * "vmManagementDockerClient" and ignores host, user and password. On other platforms it wraps an
 * SSH client from sshClientManager in a VmManagementSSHClient rooted at iServerPath. The platform
 * type is read once and cached.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.SSHClient;
import com.torrerio.icloud.api.SSHClientManager;
import com.torrerio.icloud.api.VmManagementClient;
import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.components.VirtualizationComponent;
import com.torrerio.icloud.impl.VmManagementSSHClient;
import com.torrerio.icloud.impl.web.SpringContextUtil;

/**
 * <h1>VmManagementFactory</h1>
 * <p>vm management client factory.</p>
 */
public class VmManagementFactory {

	/** ssh client manager */
	private SSHClientManager sshClientManager;
	private VirtualizationComponent virtualizationComponent;
	private PlatformType platformType;
	/** iServer 目录 */
	private String iServerPath = "/etc/icloud/SuperMapiServer";

	public void setiServerPath(String iServerPath) {
		this.iServerPath = iServerPath;
	}

	public void setSshClientManager(SSHClientManager sshClientManager) {
		this.sshClientManager = sshClientManager;
	}

	public void setVirtualizationComponent(
			VirtualizationComponent virtualizationComponent) {
		this.virtualizationComponent = virtualizationComponent;
	}

	/**
	 * The platform type is fetched on first use and cached, so virtualizationComponent must be set
	 * before the first call.
	 */
	private PlatformType getPlatformType() {
		if(platformType == null) {
			platformType = virtualizationComponent.getPlatformType();
		}
		return platformType;
	}

	public boolean isDocker() {
		return getPlatformType().equals(PlatformType.DOCKER);
	}

	public VmManagementClient getClient(String host, String user, String password) {

		if (isDocker()) {
			// Host, user and password are not used on this path.
			return (VmManagementClient) SpringContextUtil.getBean("vmManagementDockerClient");
		}

		SSHClient sshClient = sshClientManager.get(host, user, password);
		VmManagementSSHClient client = new VmManagementSSHClient(sshClient);
		// Every SSH client gets iServerPath as its base directory, which setiServerPath can
		// change.
		return client.baseDir(iServerPath);
	}

	public VmManagementDockerClientForiManager getClientForImanager() {

		// Looks up the bean without checking the platform type.
		return (VmManagementDockerClientForiManager) SpringContextUtil.getBean("vmManagementDockerClientForiManager");
	}

}

/* vim: set ts=4 sw=4 noet: */
