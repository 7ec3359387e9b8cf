/*
 * Implements node and cluster operations by passing storage calls to NodeDao and keeping cluster
 * threshold monitors in Monitor in line with the stored threshold state. Lookup methods build a
 * QueryNodesRequest and take the first entry of the returned page, and cluster membership is read
 * through the parentId field. Lifecycle methods such as pause, resume, starting, stopping and
 * rebooting change the node status first and the product status after it, so product rows change
 * only when the node update succeeds. The startup timeout detector and the monitor are injected
 * through setters after construction and must be set before starting or the threshold methods are
 * used.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.ProductStartupTimeoutDetector;
import com.torrerio.icloud.commontypes.ClusterSource;
import com.torrerio.icloud.commontypes.MonitorEntity;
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
import com.torrerio.icloud.dao.NodeDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NodeImpl implements Node {
        /**
         * Storage dependency, supplied only through the constructor.
         */
        private NodeDao nodeDao;
        /**
         * Reset whenever nodes enter the starting state; it is set only through
         * setProductStartupTimeoutDetector.
         */
        private ProductStartupTimeoutDetector startupTimeoutDetector;
        private Monitor monitor;

        public NodeImpl(NodeDao nodeDao) {
                this.nodeDao = nodeDao;
        }

        public void setMonitor(Monitor monitor) {
                this.monitor = monitor;
        }

        @Override
        public int addNode(NodeInfo nodeInfo) {
                return nodeDao.insertNode(nodeInfo);
        }

        @Override
        public Page<NodeInfo> queryNodes(QueryNodesRequest queryNodesRequest) {
                return nodeDao.queryNodes(queryNodesRequest);
        }

        /**
         * Filters by node type and copies the paging values from queryRequest; when queryRequest
         * is null the request keeps its own default currentPage and pageSize.
         */
        public Page<NodeInfo> getNodeByType(String type, QueryRequest queryRequest) {
                QueryNodesRequest queryNodesRequest = new QueryNodesRequest();
                queryNodesRequest.type = type;
                queryNodesRequest.currentPage = queryRequest != null ? queryRequest.currentPage : queryNodesRequest.currentPage;
                queryNodesRequest.pageSize = queryRequest != null ? queryRequest.pageSize : queryNodesRequest.pageSize;
                return nodeDao.queryNodes(queryNodesRequest);
        }

	@Override
	public List<NodeInfo> getNodesByParentId(String parentNodeId) {
		// Returns the parent node first, followed by its members, or an empty list if the parent
		// id is unknown; enableThreshold relies on the parent being at index 0.
		List<NodeInfo> nodes = new ArrayList<>();
		NodeInfo parentNode = getNodeById(null, parentNodeId);
		if (parentNode == null) {
			return nodes;
		}

		nodes.add(parentNode);

		QueryNodesRequest queryNodesRequest = new QueryNodesRequest();
		queryNodesRequest.parentId = parentNodeId;
		// Members are queried by parentId with pageSize -1 in place of the request's default.
		queryNodesRequest.pageSize = -1;

		Page<NodeInfo> clusterMembers = nodeDao.queryNodes(queryNodesRequest);

		// A null page adds nothing, so the result holds just the parent.
		if (clusterMembers != null) {
			nodes.addAll(clusterMembers.getList());
		}

		return nodes;
	}

	@Override
	public NodeInfo getNodeById(String userName, String id) {
                // Queries by a single id and an optional user name, and returns the first entry,
                // or null when the page or its list is null or empty.
                QueryNodesRequest queryNodesRequest = new QueryNodesRequest();
                queryNodesRequest.ids = new String[] { id };
		queryNodesRequest.userName = userName;

                Page<NodeInfo> page = nodeDao.queryNodes(queryNodesRequest);
                if (page != null && page.getList() != null && page.getList().size() > 0) {
                        return page.getList().get(0);
                }
                return null;
        }

        @Override
        public NodeInfo getNodeByIP(String ip) {
                // Uses the same first-match rule as getNodeById, but filters by IP address.
                QueryNodesRequest queryNodesRequest = new QueryNodesRequest();
                queryNodesRequest.ip = ip;
                Page<NodeInfo> page = nodeDao.queryNodes(queryNodesRequest);
                if (page != null && page.getList() != null && page.getList().size() > 0) {
                        return page.getList().get(0);
                }
                return null;
        }

        @Override
        public List<StatisticsInfo> statistics(String owner) {
                return nodeDao.statistics(owner);
        }

        @Override
        public boolean delete(String[] ids) {
                // Authorization info is deleted only after the node delete reports success; a
                // failed delete leaves both untouched.
                if (nodeDao.delete(ids)) {
                        nodeDao.deleteNodeAuthorizationInfo(ids);
                        return true;
                }

                return false;
        }

        public List<String> getUsedAddresses(String[] uuids) {
                return nodeDao.getAddresses(uuids);
        }

        @Override
        public List<String> getAddressByNodeIds(String[] nodeIds) {
                return nodeDao.getAddressByNodeIds(nodeIds);
        }

        @Override
        public boolean updateParentId(String nodeId, String parentNodeId) {
                return nodeDao.updateParentId(nodeId, parentNodeId);
        }

        @Override
        public boolean pause(String[] ids) {
                // Pausing marks the nodes PAUSED and their products STOPPING; the products change
                // only if the node status update returned true.
                if (nodeDao.updateNodeStatus(ids, NodeStatus.PAUSED)) {
                        nodeDao.updateProductStatus(ids, ProductStatus.STOPPING);
                        return true;
                }
                return false;
        }

        @Override
        public boolean resume(String[] ids) {
                // Resume pairs RUNNING nodes with STARTING products.
                if (nodeDao.updateNodeStatus(ids, NodeStatus.RUNNING)) {
                        nodeDao.updateProductStatus(ids, ProductStatus.STARTING);
                        return true;
                }
                return false;
        }

        /**
         * stop, start and reboot change only the node status and leave the product status as it
         * is; reboot sets RUNNING, just as start does.
         */
        public boolean stop(String[] ids) {
                return nodeDao.updateNodeStatus(ids, NodeStatus.STOPPED);
        }

        public boolean start(String[] ids) {
                return nodeDao.updateNodeStatus(ids, NodeStatus.RUNNING);
        }

        public boolean reboot(String[] ids) {
                return nodeDao.updateNodeStatus(ids, NodeStatus.RUNNING);
        }

        @Override
        public boolean starting(String[] ids) {
                // The detector is reset before the status write, so it is reset even when the
                // update returns false; this needs the detector setter to have been called first.
                startupTimeoutDetector.reset(ids);
                if (nodeDao.updateNodeStatus(ids, NodeStatus.STARTING)) {
                        nodeDao.updateProductStatus(ids, ProductStatus.STARTING);
                        return true;
                }

                return false;
        }

        public void setProductStartupTimeoutDetector(ProductStartupTimeoutDetector value) {
                this.startupTimeoutDetector = value;
        }

        @Override
        public boolean stopping(String[] ids) {
                // Uses the same pairing as pause: STOPPING for both nodes and products.
                if (nodeDao.updateNodeStatus(ids, NodeStatus.STOPPING)) {
                        nodeDao.updateProductStatus(ids, ProductStatus.STOPPING);
                        return true;
                }
                return false;
        }

        @Override
        public boolean rebooting(String[] ids) {
                // Rebooting sets REBOOTING on both the nodes and their products.
                if (nodeDao.updateNodeStatus(ids, NodeStatus.REBOOTING)) {
                        nodeDao.updateProductStatus(ids, ProductStatus.REBOOTING);
                        return true;
                }
                return false;
        }

        @Override
        public boolean updateNodeUpdateTime(String[] ids) {
                return nodeDao.updateNodeUpdateTime(ids);
        }

        @Override
        public boolean updateNodeStatus(String[] ids, NodeStatus status) {
                return nodeDao.updateNodeStatus(ids, status);
        }

        @Override
        public boolean updateProductStatus(String productId, ProductStatus productStatus) {
                return nodeDao.updateProductStatus(productId, productStatus);
        }

        @Override
        public boolean updateProductStatus(String[] ids, ProductStatus productStatus) {
                return nodeDao.updateProductStatus(ids, productStatus);
        }

        @Override
        public boolean updateNodeStatusIfNot(String uuid, NodeStatus expectStatus) {
                return nodeDao.updateNodeStatusIfNot(uuid, expectStatus);
        }

        @Override
        public boolean updateThreshold(String id, ThresholdEntity thresholdEntity) {
                // Rejects a max below the min. The cluster monitor is updated before the DAO
                // write, whether or not that write succeeds.
                if (thresholdEntity.maxUsage < thresholdEntity.minUsage) {
                        return false;
                }
                monitor.updateClusterThreshold(id, thresholdEntity);
                return nodeDao.updateThreshold(id, thresholdEntity);
        }

        @Override
        public boolean disableThreshold(String id) {
                // The historical monitor is removed before the DAO disable, whatever the DAO
                // returns.
                monitor.removeClusterHistoricalMonitor(id);
                return nodeDao.disableThreshold(id);
        }

        @Override
        public boolean enableThreshold(String id) {
                // Unlike disable, nothing changes in Monitor unless the DAO enable succeeds.
                if (!nodeDao.enableThreshold(id)) {
                        return false;
                }

                // The old cluster monitor is removed before a fresh one is added for the current
                // membership.
                monitor.removeClusterHistoricalMonitor(id);
		List<NodeInfo> nodes = getNodesByParentId(id);

		MonitorEntity monitorEntity = new MonitorEntity();
                monitorEntity.id = id;
                List<String> uuids = new ArrayList<>();
		for (NodeInfo node:
		     nodes) {
			// Nodes with a blank uuid are left out, e.g. parent uuid a, members b and blank give
			// uuids [a, b].
			if (StringUtils.isNotBlank(node.uuid)) {
				uuids.add(node.uuid);
			}
		}
                monitorEntity.uuids = uuids.toArray(new String[uuids.size()]);
                // The threshold comes from index 0, which is the cluster node itself; if the
                // cluster id is unknown the list is empty and get(0) throws.
                ThresholdEntity entity = nodes.get(0).thresholdEntity;
                monitor.addClusterHistoricalMonitor(monitorEntity, entity);
                return true;
        }

        @Override
        public boolean updateType(String nodeId, String resourceType) {
                return nodeDao.updateType(nodeId, resourceType);
        }

        @Override
        public boolean updateGPU(String nodeId, String gpuUUID) {
                return nodeDao.updateGPU(nodeId, gpuUUID);
        }

        @Override
        public boolean updatePhysicalMachineName(String nodeId, String physicalMachineName) {
                return nodeDao.updatePhysicalMachineName(nodeId, physicalMachineName);
        }

        @Override
        public NodeInfo getNodeByProductId(String productId) {
                // Resolves the node id stored for the product and looks it up with no user name;
                // returns null when no node matches.
                return getNodeById(null, nodeDao.getNodeIdByProductId(productId));
        }

        public ProductInfo getProductInfo(String productId) {
                return nodeDao.getProductInfo(productId);
        }

        public boolean updateFloatIp(String uuid, String ip) {
                return nodeDao.updateFloatIp(uuid, ip);
        }


        public boolean updateNodeSource(String nodeId, NodeSource nodeSource) {
                return nodeDao.updateNodeSource(nodeId, nodeSource);
        }

        @Override
        public boolean updateClusterSource(String clusterId, ClusterSource clusterSource) {
                return nodeDao.updateClusterSource(clusterId, clusterSource);
        }

        @Override
        public List<NodeInfo> getNodesByUserName(String userName) {
                QueryNodesRequest queryNodesRequest = new QueryNodesRequest();
                queryNodesRequest.owner = userName;
                // Filters by owner and returns the page list as the DAO gives it.
                return nodeDao.queryNodes(queryNodesRequest).getList();
        }

        @Override
        public boolean updateNodeInfo(NodeInfo nodeInfo) {
                return nodeDao.updateNodeInfo(nodeInfo);
        }

        @Override
        public boolean insertNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo) {
                return nodeDao.insertNodeAuthorizationInfo(nodeAuthorizationInfo);
        }

        @Override
        public NodeAuthorizationInfo getNodeAuthorizationInfo(String uuid) {
                return nodeDao.getNodeAuthorizationInfo(uuid);
        }

        @Override
        public boolean updateNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo) {
                return nodeDao.updateNodeAuthorizationInfo(nodeAuthorizationInfo);
        }
}
