/*
 * Declares the node table operations: inserting a node, paged queries, statistics for an owner,
 * batch deletion, and address lookups by uuid or by node id. Most updates change one column of one
 * node or of an id array and report a boolean; updateProductStatus comes in a single-product form
 * and an array form. It also reads a node id or product details by product id. Node authorization
 * info is inserted, read and updated one record at a time and deleted by an array of node ids.
 */
package com.torrerio.icloud.dao;

import com.torrerio.icloud.commontypes.ClusterSource;
import com.torrerio.icloud.commontypes.NodeAuthorizationInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeSource;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;

import java.util.List;

public interface NodeDao {

	int insertNode(NodeInfo nodeInfo);

	Page<NodeInfo> queryNodes(QueryNodesRequest request);

	List<StatisticsInfo> statistics(String owner);

	boolean delete(String[] ids);

	List<String> getAddresses(String[] uuids);

	List<String> getAddressByNodeIds(String[] nodeIds);

	boolean updateParentId(String nodeId, String parentNodeId);

	boolean updateNodeStatus(String[] ids, NodeStatus status);

	boolean updateNodeStatusIfNot(String uuid, NodeStatus expectStatus);

	boolean updateProductStatus(String productId, ProductStatus productStatus);

	boolean updateProductStatus(String[] ids, ProductStatus productStatus);

	boolean updateNodeUpdateTime(String[] ids);

	boolean updateThreshold(String id, ThresholdEntity thresholdEntity);

	boolean disableThreshold(String id);

	boolean enableThreshold(String id);

	boolean updateType(String nodeId, String resourceType);

	boolean updateGPU(String nodeId, String gpuUUID);

	boolean updatePhysicalMachineName(String nodeId, String physicalMachineName);

	String getNodeIdByProductId(String productId);

	ProductInfo getProductInfo(String productId);

	boolean updateFloatIp(String uuid, String ip);

	boolean updateNodeSource(String nodeId, NodeSource nodeSource);

	boolean updateClusterSource(String clusterId, ClusterSource clusterSource);

	boolean updateNodeInfo(NodeInfo nodeInfo);

	boolean insertNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo);

	NodeAuthorizationInfo getNodeAuthorizationInfo(String nodeId);

	boolean updateNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo);

	void deleteNodeAuthorizationInfo(String[] nodeIds);
}
