/*
 * Stores, reads and batch-deletes nginx node records by node id, and checks whether an IP is
 * already recorded.
 */
package com.torrerio.icloud.dao;

import com.torrerio.icloud.commontypes.NginxNodeInfo;

public interface NginxNodeDao {

	int insertNginxNode(NginxNodeInfo nginxNodeInfo);

	NginxNodeInfo selectNginxNode(String nodeId);

	void deleteNginxNode(String[] nodeIds);

	boolean checkIPExist(String ip);
}
