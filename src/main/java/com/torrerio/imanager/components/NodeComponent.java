/*
 * Declares node management: paging and looking up nodes, batch lifecycle actions (pause, resume,
 * stop, start, restart, delete), clusters, thresholds, GPU and floating IP attachment, remote
 * access and password authorization. Creation returns a TaskResponse wrapping a CommonResponse,
 * and batch actions return a BatchOperationResult. Some write methods carry permission
 * expressions. For delete and remove, the expression joins the ids array, bound through its alias
 * "ids", into the permission string. There are two delete overloads: the String[] one carries the
 * permission check, the single-id one does not.
 */
package com.torrerio.imanager.components;

import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.AddNodeInfoEntity;
import com.torrerio.icloud.commontypes.ApplySetting;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.ClusterTopology;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NodeAuthorizationInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodePerformanceInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.TaskResponse;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.VMInfo;

import java.io.IOException;
import java.util.List;

/**
 * Listings either come back as a Page, when a QueryRequest is passed, or as a plain List or single
 * NodeInfo for direct lookups.
 */
public interface NodeComponent {
    /**
     * Takes a user name string, while the other queries here take a user id, so callers must pass
     * the name.
     */
    Page<NodeInfo> getAllNodes(String userName, QueryRequest queryRequest);

    /**
     * nodeType is a plain String rather than an enum, so nothing at compile time limits its
     * values.
     */
    Page<NodeInfo> getNodeByType(String userId, String nodeType, QueryRequest queryRequest);

    /* 获取所有子节点*/
    List<NodeInfo> getNodesByParentId(String parentId);

    /**
     * 获取负载最低的云主机信息，套件ID，顺络ID
     * @param userId  用户ID
     * @param queryRequest  查询条件
     */
    Page<NodeInfo> getAvailableResource(String userId, QueryRequest queryRequest);

    /**
     * Returns a plain List rather than a Page, so no QueryRequest paging applies; advance carries
     * no unit in the signature.
     */
    List<NodeInfo> getExpireResource(String userId, int advance);

    /**
     * Needs the user id alongside the node id, unlike getNodesByParentId, which takes only the
     * parent id.
     */
    NodeInfo getNodeById(String id, String userId);

    /**
     * Returns the statistics for one user as an unpaged list.
     */
    List<StatisticsInfo> statistics(String userId);

    ClusterTopology getClusterTopology(String clusterId);

    /**
     * The Nginx component's method of the same name calls its int parameter hours, while this one
     * calls it interval, so check which unit an implementation expects before passing a value.
     */
    NodePerformanceInfo getRealTimePerformance(String nodeId, MetricType metric, int interval);

    // 创建node
    @PermissionExpression(value = "nodes:create", literal = true)
    TaskResponse<CommonResponse> createNode(ApplySetting settings, String ticketId);

    // 创建cluster
    @PermissionExpression(value = "cluster:create", literal = true)
    TaskResponse<CommonResponse> createCluster(ApplySetting settings);

    // 批量删除
    @PermissionExpression(value = "nodes:delete:${#join(#ids)}")
    BatchOperationResult delete(@Alias(value = "ids") String[] ids);

    // 阻断
    BatchOperationResult pause(String[] ids, String typeByUser);

    // 取消阻断
    BatchOperationResult resume(String[] ids, String typeByUser);

    // 关机
    BatchOperationResult stop(String[] ids, String typeByUser);

    // 启动
    BatchOperationResult start(String[] ids, String typeByUser);

    // 重启
    BatchOperationResult restart(String[] ids, String typeByUser);

    // 设置阈值
    boolean updateThreshold(String nodeId, ThresholdEntity thresholdEntity);

    // 停止监控
    boolean disableThreshold(String nodeId);

    // 开启监控
    boolean enableThreshold(String nodeId);

    // 添加集群实例
    boolean addChildNode(String clusterId, String ticketId, boolean isCluster);

    // 删除集群实例
    boolean removeClusterChildNode(String clusterId, String serial);

    // 移动集群实例
    boolean moveClusterChildNode(String clusterId, String serial);

    // 实例挂载GPU
    CommonResponse attachGPU(String id, String userId);

    // 实例卸载GPU
    CommonResponse detachGPU(String id, String userId);

    // 关联浮动IP
    MethodResult associateFloatingIP(String id, String floatingIPId);

    // 解除关联浮动IP
    MethodResult removeFloatingIP(String id, String floatingIPId);

    // 增加节点
    MethodResult addNodeInfo(AddNodeInfoEntity info);

    // 获取虚拟平台资源
    List<VMInfo> getVirtualPlatformVMInfos();

    // 组建集群
    boolean buildCluster(String clusterId, String[] nodeIds);

    // 解散集群
    boolean dissolveCluster(String clusterId);

    // 批量强制删除
    @PermissionExpression(value = "nodes:remove:${#join(#ids)}")
    BatchOperationResult remove(@Alias(value = "ids") String[] ids);

    // 删除
    BatchOperationResult delete(String id);

    // 更新节点名称
    MethodResult modifyNodeInfo(String nodeId, NodeInfo name);

    /**
     * 获取云主机名称
     */
    VMInfo getVirtualizationNodeName(String nodeId, String virtualType);

    /**
     * 获取 VNC URL
     */
    String getVNCUrl(String nodeId,String osType);

    /**
     * 获取节点的 SSH Token
     */
    String getSecurityToken(NodeInfo nodeInfo) throws IOException;

    /**
     * 节点授权（录入密码）
     */
    boolean updateNodeAuthorizationInfo(String nodeId, NodeAuthorizationInfo nodeAuthorizationInfo);

    /**
     * 获取授权状态
     */
    NodeAuthorizationInfo getNodeAuthorizationInfo(String nodeId);

    /**
     * Takes a whole NodeInfo rather than an id, so the caller must already have loaded the node,
     * for example through getNodeById.
     */
    String getAddress(NodeInfo nodeInfo);

    /**
     * nodePage上的"check"功能
     */
    MethodResult verifyNodeAuthorizationInfo(String nodeId, String nodePassword);

    /**
     * Id-based batch counterpart of getAddress: it takes an array of node ids and returns the
     * addresses as a list of strings.
     */
    List<String> getNodeAddress(String[] nodeIds);
}
