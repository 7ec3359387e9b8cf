/*
 * Inserts, updates, deletes and reads nginx URL records by id, all at once, or per node id (whole
 * records or just their ids). It also checks a node's server name and port through checkDomain,
 * which returns a String.
 */
package com.torrerio.icloud.dao;

import com.torrerio.icloud.commontypes.NginxUrlInfo;

import java.util.List;

public interface NginxUrlDao {

	void insertNginxUrl(NginxUrlInfo urlInfo);

	void updateUrlInfo(NginxUrlInfo urlInfo);

	void deleteNginxUrl(String[] ids);

	NginxUrlInfo getNginxInfoById(String id);

	List<NginxUrlInfo> getAllUrl();

	List<NginxUrlInfo> getAllUrlByNodeId(String nodeId);

	List<String> getAllIdsByNodeId(String nodeId);

	String checkDomain(int nodeId, String serverName, String port);
}
