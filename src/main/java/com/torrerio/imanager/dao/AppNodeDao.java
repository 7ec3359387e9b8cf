package com.torrerio.imanager.dao;

import java.util.List;

/**
 * App-to-node mapping, looked up in both directions: getNodeId by app, getAppid by node.
 */
public interface AppNodeDao {

	/**
	 * 
	 * @param appId
	 *            String
	 * @param nodeId
	 *            String
	 */
	public void insertAppNode(String appId, String nodeId);

	/**
	 *
	 * @param appId
	 *            String
	 * @return String
	 */
	public String getNodeId(String appId);
	
	
	public List<String> getNodeIds(String[] appIds);

	/**
	 *
	 * @param nodeId
	 *            String
	 * @return String
	 */
	public String getAppid(String nodeId);

	public void deleteAppNode(String[] ids);

}
