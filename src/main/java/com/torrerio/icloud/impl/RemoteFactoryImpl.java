package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.RemoteFactory;
import com.torrerio.icloud.api.VmManagementClient;
import com.torrerio.imanager.impl.VmManagementFactory;

/**
 * The management client of a node: docker exec and archives on Docker, SSH on other platforms.
 */
public class RemoteFactoryImpl implements RemoteFactory {

	private VmManagementFactory vmManagementFactory;

	public void setVmManagementFactory(VmManagementFactory vmManagementFactory) {
		this.vmManagementFactory = vmManagementFactory;
	}

	@Override
	public VmManagementClient getClient(String host, String user, String password) {
		// Each call goes to the factory, which chooses the client for the platform; this class
		// keeps no client of its own.
		return vmManagementFactory.getClient(host, user, password);
	}
}
