/*
 * Public-field record of FTP access details for one appset service.
 */
package com.torrerio.imanager.commontypes;

public class FTPInfo {

	public String appsetId;

	public String serviceName;

	public String address;

	public String userName;

	public String password;

	public FTPInfo() {
	}
}
