/*
 * Persists compute nodes with their threshold settings, products and authorization data through
 * MyBatis statements in the Node and Threshold namespaces. Each node row links to a threshold row:
 * insertNode creates one up front, thresholdIdOf creates and links one lazily when an existing
 * node has none, and delete removes the linked thresholds after the nodes. Threshold usages are
 * multiplied by USAGE_SCALE on every write, always on a clone, so the caller's entity stays
 * unscaled. Product rows hang off the node id and get their generated ids copied back into the
 * caller's ProductInfo objects.
 */
package com.torrerio.icloud.impl.dao;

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
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.dao.NodeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.session.SqlSession;

public class NodeDaoImpl implements NodeDao {

    /**
     * Usage limits are written multiplied by this factor, so a maxUsage of 3 is stored as 300;
     * nothing in this class divides on read.
     */
    private static final int USAGE_SCALE = 100;

    private SqlSession sqlSession;

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public int insertNode(NodeInfo nodeInfo) {
        // A node without thresholds still gets a default threshold row, because the node row is
        // inserted carrying the threshold id set here.
        if (nodeInfo.thresholdEntity == null) {
            nodeInfo.thresholdEntity = new ThresholdEntity();
        }
        // The generated id lands on the caller's entity, while the scaled values stay on a clone
        // inside insertThreshold.
        nodeInfo.thresholdEntity.id = insertThreshold(nodeInfo.thresholdEntity);
        // Any row count other than one returns 0 and skips the products.
        if (sqlSession.insert("Node.insertNode", nodeInfo) != 1) {
            return 0;
        }
        // Products are inserted only after the node so they can carry its id, and each ProductInfo
        // receives its own generated id.
        if (nodeInfo.productInfos != null) {
            for (ProductInfo productInfo : nodeInfo.productInfos) {
                insertProduct(nodeInfo.id, productInfo);
            }
        }
        // The id returned is the value the Node.insertNode statement leaves on nodeInfo.
        return nodeInfo.id;
    }

    @Override
    public Page<NodeInfo> queryNodes(QueryNodesRequest request) {
        // A null request acts as an empty one, so the filters carry default values.
        QueryNodesRequest query = request != null ? request : new QueryNodesRequest();
        Map<String, Object> filters = filters(query);
        List<NodeInfo> nodes = sqlSession.selectList("Node.selectNodes", filters);
        Page<NodeInfo> page = new Page<NodeInfo>();
        page.setList(nodes);
        // With paging, the total comes from the count statement over the same filters and can
        // exceed the list size; without paging, the total is just the number of rows returned.
        if (query.pageSize > 0) {
            Integer total = sqlSession.selectOne("Node.countNodes", filters);
            page.setTotal(total != null ? total : 0);
        } else {
            page.setTotal(nodes.size());
        }
        return page;
    }

    @Override
    public List<StatisticsInfo> statistics(String owner) {
        return sqlSession.selectList("Node.statistics", owner);
    }

    @Override
    public boolean delete(String[] ids) {
        if (ArrayUtils.isEmpty(ids)) {
            return false;
        }
        // Threshold ids are read before the nodes are deleted, because afterwards no node row
        // names them. Thresholds are removed only when some were found.
        List<String> thresholdIds = sqlSession.selectList("Node.selectThresholdIds", ids);
        int deleted = sqlSession.delete("Node.deleteNodes", ids);
        if (!thresholdIds.isEmpty()) {
            sqlSession.delete("Threshold.deleteThresholds", thresholdIds);
        }
        // True when at least one node row was deleted; a null or empty array returns false without
        // a query.
        return deleted > 0;
    }

    @Override
    public List<String> getAddresses(String[] uuids) {
        if (ArrayUtils.isEmpty(uuids)) {
            // Empty input yields a new empty list instead of running the statement with no uuids;
            // getAddressByNodeIds does the same.
            return new ArrayList<String>();
        }
        return sqlSession.selectList("Node.selectAddressesByUuids", uuids);
    }

    @Override
    public List<String> getAddressByNodeIds(String[] nodeIds) {
        if (ArrayUtils.isEmpty(nodeIds)) {
            return new ArrayList<String>();
        }
        return sqlSession.selectList("Node.selectAddressesByNodeIds", nodeIds);
    }

    @Override
    public boolean updateParentId(String nodeId, String parentNodeId) {
        return sqlSession.update("Node.updateParentId",
                ParamMapBuilder.create().put("id", nodeId).put("parentId", parentNodeId).map()) > 0;
    }

    @Override
    public boolean updateNodeStatus(String[] ids, NodeStatus status) {
        if (ArrayUtils.isEmpty(ids)) {
            return false;
        }
        // Every listed node gets the same status in one statement; the result is true when any row
        // changed.
        return sqlSession.update("Node.updateNodeStatus",
                ParamMapBuilder.create().put("ids", ids).put("status", status).map()) > 0;
    }

    @Override
    public boolean updateNodeStatusIfNot(String nodeId, NodeStatus expectStatus) {
        return sqlSession.update("Node.updateNodeStatusIfNot",
                ParamMapBuilder.create().put("id", nodeId).put("status", expectStatus).map()) > 0;
    }

    @Override
    public boolean updateProductStatus(String productId, ProductStatus productStatus) {
        return sqlSession.update("Node.updateProductStatus",
                ParamMapBuilder.create().put("id", productId).put("status", productStatus).map()) > 0;
    }

    @Override
    public boolean updateProductStatus(String[] ids, ProductStatus productStatus) {
        if (ArrayUtils.isEmpty(ids)) {
            return false;
        }
        return sqlSession.update("Node.updateProductStatusByNodeIds",
                ParamMapBuilder.create().put("ids", ids).put("status", productStatus).map()) > 0;
    }

    @Override
    public boolean updateNodeUpdateTime(String[] ids) {
        if (ArrayUtils.isEmpty(ids)) {
            return false;
        }
        // Stamps the current time, in epoch milliseconds, on every listed node.
        return sqlSession.update("Node.updateNodeUpdateTime",
                ParamMapBuilder.create().put("ids", ids).put("updateTime", System.currentTimeMillis()).map()) > 0;
    }

    @Override
    public boolean updateThreshold(String id, ThresholdEntity thresholdEntity) {
        // Resolves the node's threshold row, or creates and links one; 0 means no node has this
        // id.
        int thresholdId = thresholdIdOf(id);
        if (thresholdId <= 0) {
            return false;
        }
        // Cloning keeps the caller's entity unscaled: a maxUsage of 3 stays 3 there while 300 is
        // written.
        ThresholdEntity scaled = thresholdEntity.clone();
        scaled.id = thresholdId;
        scaleUsageUp(scaled);
        // True only when exactly one threshold row changed.
        return sqlSession.update("Threshold.updateThreshold", scaled) == 1;
    }

    @Override
    public boolean disableThreshold(String id) {
        return updateThresholdStatus(id, ThresholdStatus.DISABLED);
    }

    @Override
    public boolean enableThreshold(String id) {
        return updateThresholdStatus(id, ThresholdStatus.ENABLED);
    }

    @Override
    public boolean updateType(String nodeId, String resourceType) {
        return sqlSession.update("Node.updateType",
                ParamMapBuilder.create().put("id", nodeId).put("resourceType", resourceType).map()) > 0;
    }

    @Override
    public boolean updateGPU(String nodeId, String gpuUUID) {
        return sqlSession.update("Node.updateGPU",
                ParamMapBuilder.create().put("id", nodeId).put("gpuUUID", gpuUUID).map()) > 0;
    }

    @Override
    public boolean updatePhysicalMachineName(String nodeId, String physicalMachineName) {
        return sqlSession.update("Node.updatePhysicalMachineName",
                ParamMapBuilder.create().put("id", nodeId).put("physicalMachineName", physicalMachineName).map()) > 0;
    }

    @Override
    public String getNodeIdByProductId(String productId) {
        return sqlSession.selectOne("Node.selectNodeIdByProductId", productId);
    }

    @Override
    public ProductInfo getProductInfo(String productId) {
        return sqlSession.selectOne("Node.selectProductInfo", productId);
    }

    @Override
    public boolean updateFloatIp(String uuid, String ip) {
        return sqlSession.update("Node.updateFloatIp",
                ParamMapBuilder.create().put("uuid", uuid).put("floatIp", ip).map()) > 0;
    }

    @Override
    public boolean updateNodeSource(String nodeId, NodeSource nodeSource) {
        return sqlSession.update("Node.updateNodeSource",
                ParamMapBuilder.create().put("id", nodeId).put("nodeSource", nodeSource).map()) > 0;
    }

    @Override
    public boolean updateClusterSource(String clusterId, ClusterSource clusterSource) {
        return sqlSession.update("Node.updateClusterSource",
                ParamMapBuilder.create().put("id", clusterId).put("clusterSource", clusterSource).map()) > 0;
    }

    @Override
    public boolean updateNodeInfo(NodeInfo nodeInfo) {
        // When the node row is not updated, products are left alone and false is returned.
        if (sqlSession.update("Node.updateNodeInfo", nodeInfo) <= 0) {
            return false;
        }
        if (nodeInfo.productInfos != null) {
            for (ProductInfo productInfo : nodeInfo.productInfos) {
                // Null entries in the product list are skipped.
                if (productInfo == null) {
                    continue;
                }
                // A positive id updates the existing product's name, address and node id, leaving
                // its status as stored. Any other id inserts a new product and copies the
                // generated id back.
                if (productInfo.id > 0) {
                    sqlSession.update("Node.updateProduct", ParamMapBuilder.create().put("id", productInfo.id)
                            .put("nodeId", nodeInfo.id).put("name", productInfo.name)
                            .put("address", productInfo.address).map());
                } else {
                    insertProduct(nodeInfo.id, productInfo);
                }
            }
        }
        // Returns true once the node row changed, whatever the product statements report.
        return true;
    }

    @Override
    public boolean insertNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo) {
        // True only when the insert reports exactly one row.
        return sqlSession.insert("Node.insertNodeAuthorizationInfo", nodeAuthorizationInfo) == 1;
    }

    @Override
    public NodeAuthorizationInfo getNodeAuthorizationInfo(String nodeId) {
        return sqlSession.selectOne("Node.selectNodeAuthorizationInfo", nodeId);
    }

    @Override
    public boolean updateNodeAuthorizationInfo(NodeAuthorizationInfo nodeAuthorizationInfo) {
        return sqlSession.update("Node.updateNodeAuthorizationInfo", nodeAuthorizationInfo) == 1;
    }

    @Override
    public void deleteNodeAuthorizationInfo(String[] nodeIds) {
        if (ArrayUtils.isNotEmpty(nodeIds)) {
            sqlSession.delete("Node.deleteNodeAuthorizationInfo", nodeIds);
        }
    }

    /**
     * Empty arrays and collections are passed as null, the same as unset. An empty ids array and a
     * missing one therefore give the list and count statements identical parameters.
     */
    private static Map<String, Object> filters(QueryNodesRequest request) {
        return ParamMapBuilder.create()
                .put("ids", ArrayUtils.isEmpty(request.ids) ? null : request.ids)
                .put("uuids", ArrayUtils.isEmpty(request.uuids) ? null : request.uuids)
                .put("ip", request.ip)
                .put("type", request.type)
                .put("owner", request.owner)
                .put("userName", request.userName)
                .put("parentId", request.parentId)
                .put("statuses", CollectionUtils.isEmpty(request.statuses) ? null : request.statuses)
                .put("productStatuses", CollectionUtils.isEmpty(request.productStatuses) ? null : request.productStatuses)
                .put("currentPage", request.currentPage)
                .put("pageSize", request.pageSize)
                .map();
    }

    private void insertProduct(int nodeId, ProductInfo productInfo) {
        // A null product is skipped without an insert.
        if (productInfo == null) {
            return;
        }
        // A map is used as the parameter so the insert can put the generated key under "id". If it
        // leaves none there, intValue on the null throws NullPointerException.
        Map<String, Object> row = ParamMapBuilder.create().put("nodeId", nodeId).put("name", productInfo.name)
                .put("address", productInfo.address).put("productStatus", productInfo.productStatus).map();
        sqlSession.insert("Node.insertProduct", row);
        productInfo.id = ((Number) row.get("id")).intValue();
    }

    private int insertThreshold(ThresholdEntity thresholdEntity) {
        // Works on a clone so the caller's usage values are not multiplied; the id returned is the
        // one the insert leaves on the clone.
        ThresholdEntity scaled = thresholdEntity.clone();
        scaleUsageUp(scaled);
        sqlSession.insert("Threshold.insertThreshold", scaled);
        return scaled.id;
    }

    private boolean updateThresholdStatus(String id, ThresholdStatus status) {
        int thresholdId = thresholdIdOf(id);
        if (thresholdId <= 0) {
            return false;
        }
        // The threshold id is sent as a string; the result is true only when exactly one row
        // changed.
        return sqlSession.update("Threshold.updateThresholdStatus", ParamMapBuilder.create()
                .put("id", String.valueOf(thresholdId)).put("thresholdStatus", status).map()) == 1;
    }

    // the node's threshold, made (disabled) when it has none; 0 for a missing node
    private int thresholdIdOf(String nodeId) {
        Integer thresholdId = sqlSession.selectOne("Node.selectThresholdId", nodeId);
        if (thresholdId == null) {
            return 0;
        }
        // A stored id of 0 or less means the node exists but has no threshold yet.
        if (thresholdId > 0) {
            return thresholdId;
        }
        // The default threshold is inserted first so its generated id can be written onto the
        // node; later calls then find that id directly.
        int newId = insertThreshold(new ThresholdEntity());
        sqlSession.update("Node.updateThresholdId",
                ParamMapBuilder.create().put("id", nodeId).put("thresholdId", newId).map());
        return newId;
    }

    private static void scaleUsageUp(ThresholdEntity thresholdEntity) {
        // Mutates its argument, so callers pass a clone and each write scales exactly once; a
        // second call on one entity would scale by 10000.
        thresholdEntity.maxUsage = thresholdEntity.maxUsage * USAGE_SCALE;
        thresholdEntity.minUsage = thresholdEntity.minUsage * USAGE_SCALE;
    }
}
