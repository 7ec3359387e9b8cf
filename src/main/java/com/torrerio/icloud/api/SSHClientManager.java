/*
 * Gives an SSHClient for an IP address, a user and a password.
 */
package com.torrerio.icloud.api;

public interface SSHClientManager {

	SSHClient get(String ip, String user, String password);
}
