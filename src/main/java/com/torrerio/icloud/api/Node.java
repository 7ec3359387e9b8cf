/*
 * Contract for node records. It covers adding nodes, paged queries by request or type, lookups by
 * id, IP, parent, product or user name, and batch deletion. Lifecycle actions (pause, resume,
 * stop, start and reboot) and their ongoing forms (starting, stopping and rebooting) each take an
 * id array and return a boolean. Thresholds, addresses, product status, node and cluster sources,
 * and authorization info are managed per node.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.ClusterSource;
import com.torrerio.icloud.commontypes.NodeAuthorizationInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeSource;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;

import java.util.List;

public interface Node {

	/**
	 * Returns an int, unlike the boolean results of the other writes.
	 */
	int addNode(NodeInfo nodeInfo);

	Page<NodeInfo> queryNodes(QueryNodesRequest queryNodesRequest);

	Page<NodeInfo> getNodeByType(String type, QueryRequest queryRequest);

	List<NodeInfo> getNodesByParentId(String parentNodeId);

	/**
	 * Looking up a node by id also takes a user name.
	 */
	NodeInfo getNodeById(String userName, String id);

	NodeInfo getNodeByIP(String ip);

	List<StatisticsInfo> statistics(String owner);

	boolean delete(String[] ids);

	List<String> getUsedAddresses(String[] uuids);

	List<String> getAddressByNodeIds(String[] nodeIds);

	boolean updateParentId(String nodeId, String parentNodeId);

	boolean pause(String[] ids);

	boolean resume(String[] ids);

	boolean stop(String[] ids);

	boolean start(String[] ids);

	boolean reboot(String[] ids);

	boolean starting(String[] ids);

	boolean stopping(String[] ids);

	boolean rebooting(String[] ids);

	boolean updateNodeUpdateTime(String[] ids);

	boolean updateNodeStatus(String[] ids, NodeStatus status);

	/**
	 * updateProductStatus is overloaded: this form takes one product id, and the next takes an
	 * array of ids.
	 */
	boolean updateProductStatus(String productId, ProductStatus productStatus);

	boolean updateProductStatus(String[] ids, ProductStatus productStatus);

	/**
	 * Takes a single uuid and an expected status, unlike the status updates that take id arrays.
	 */
	boolean updateNodeStatusIfNot(String uuid, NodeStatus expectStatus);

	boolean updateThreshold(String id, ThresholdEntity thresholdEntity);

	boolean disableThreshold(String id);

	boolean enableThreshold(String id);

	boolean updateType(String nodeId, String resourceType);

	boolean updateGPU(String nodeId, String gpuUUID);

	boolean updatePhysicalMachineName(String nodeId, String physicalMachineName);

	NodeInfo getNodeByProductId(String productId);

	ProductInfo getProductInfo(String productId);

	boolean updateFloatIp(String uuid, String ip);

	boolean updateNodeSource(String nodeId, NodeSource nodeSource);

	boolean updateClusterSource(String clusterId, ClusterSource clusterSource);

	List<NodeInfo> getNodesByUserName(String userName);

	boolean updateNodeInfo(NodeInfo nodeInfo);

	boolean insertNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo);

	NodeAuthorizationInfo getNodeAuthorizationInfo(String uuid);

	boolean updateNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo);
}
