/*
 * Gives a VmManagementClient for a host, a user and a password.
 */
package com.torrerio.icloud.api;

public interface RemoteFactory {

	VmManagementClient getClient(String host, String user, String password);
}
