/*
 * Declares management of multi-node app sets on a swarm cluster: paged queries per user or for
 * all, detail pages and rules, batch deletion, scaling and container logs. It also covers swarm
 * import, node listing and label updates, port and registry settings, environment validation,
 * redeployment from YAML, creation and service image updates.
 */
package com.torrerio.imanager.components;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.MultiNodeAppSetCreateRequest;
import com.torrerio.imanager.commontypes.MultiNodeAppSetDetailPage;
import com.torrerio.imanager.commontypes.MultiNodeAppSetInfo;
import com.torrerio.imanager.commontypes.RegistryInfo;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.SwarmModeNodeInfo;
import com.torrerio.imanager.commontypes.SwarmModeSetting;
import com.torrerio.imanager.security.core.UserId;

import java.util.List;
import java.util.Map;

public interface MultiNodeAppSetComponent {
    Page<MultiNodeAppSetInfo> getAppSetByUserId(AppSetQueryRequest request);

    Page<MultiNodeAppSetInfo> getAllAppSet(AppSetQueryRequest request);

    /**
     * 多应用集详情
     *
     * @param swarmInfoId
     * @return
     */
    MultiNodeAppSetDetailPage getAppSetById(String swarmInfoId);

    /**
     * 获取规则
     *
     * @param swarmInfoId
     * @return
     */
    Rule getRule(String swarmInfoId);

    /**
     * 删除应用集（多节点）
     *
     * @param appSetIds
     * @return
     */
    BatchOperationResult delete(String[] appSetIds);

    /**
     * 扩缩容
     *
     * @param swarmInfoId
     * @param serviceName
     * @param replicas
     */
    void scaleContainer(String swarmInfoId, String serviceName, int replicas);

    /**
     * 获取容器日志信息
     *
     * @param serviceName
     * @param containerId
     * @param lines
     * @return
     */
    JSONObject getContainerLogs(String serviceName, String containerId, int lines);

    // 集群配置与引擎集群创建
    void importSwarmMode(SwarmModeSetting entity);

    // 获取节点信息
    List<SwarmModeNodeInfo> getNodes(boolean queryStatus);

    /**
     * 获取节点信息
     *
     * @param nodeId
     * @return
     */
    SwarmModeNodeInfo getNode(String nodeId);

    /**
     *  更新标签
     * @param nodeId
     * @param newMap
     */
    void updateLabels(String nodeId, Map<String, String> newMap);

    /**
     * Updates a port keyed by a cloud id rather than an app set id.
     */
    void updatePort(String cloudId, int port);

    RegistryInfo getRegistry();

    /**
     * Pairs with getRegistry by writing back a RegistryInfo.
     */
    void updateRegistry(RegistryInfo registryInfo);

    // 环境校验
    void validateEnvironment(String name);

    /**
     * Redeploys the set identified by swarmInfoId from the given YAML text.
     */
    void redeploy(String swarmInfoId, String yml);

    /**
     * Returns a long id, while lookups such as getAppSetById take a string id; the author arrives
     * both as a string and as a UserId.
     */
    long create(MultiNodeAppSetCreateRequest request, String author, UserId user);

    /**
     * Both parameters are strings: the app set id and the app set name.
     */
    void updateServiceImage(String appSetId, String appSetName);
}
