/*
 * Extends the shared task record with FTP credentials and an array of IP strings.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.TaskInfo;

public class TaskInfoForiMgr extends TaskInfo {
	private static final long serialVersionUID = 7416553016938475470L;

	public String ftpUsername;
	public String ftpPassword;
	public String[] ips;

	public TaskInfoForiMgr() {
	}
}
