/*
 * Extends the shared node record with an FTP address and credentials; ftpPath starts at a fixed
 * upload directory unless overwritten.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.icloud.commontypes.NodeInfo;

public class NodeInfoForiMgr extends NodeInfo {
	private static final long serialVersionUID = -2318470329415027366L;

	public String ftpAddress;
	public String ftpUsername;
	public String ftpPassword;
	/** 服务器容器内挂载ftp上传目录的路径 */
	public String ftpPath = "/home/ftpusers/upload";

	public NodeInfoForiMgr() {
	}
}
