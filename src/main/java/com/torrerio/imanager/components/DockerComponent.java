package com.torrerio.imanager.components;

import com.alibaba.fastjson.JSONObject;
import com.github.dockerjava.api.model.Container;
import com.torrerio.imanager.commontypes.ContainerDetailInfo;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.DockerResponseService;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.commontypes.SwarmModeNodeInfo;
import com.torrerio.imanager.commontypes.SwarmModeSetting;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Swarm-mode operations: nodes, services, containers, app set deploy and scaling, image pulls and
 * connectivity checks.
 */
public interface DockerComponent {

    List<SwarmModeNodeInfo> getNodes(boolean queryStatus);

    /**
     * 获取节点信息
     *
     * @param nodeId
     * @return
     */
    SwarmModeNodeInfo getNode(String nodeId);

    /**
     * 根据应用集id获取容器列表
     *
     * @param appsetId
     * @return
     */
    List<ContainerDetailInfo> getContainers(String appsetId);

    /**
     * 获取服务副本数量
     *
     * @param serviceName
     * @return
     */
    int getReplicatedSum(String serviceName, String appsetId);

    /**
     * 获取应用集（多节点） 下指定 service 内容器列表
     *
     * @param appsetId
     * @param serviceName
     * @return
     */
    List<ContainerEntity> getContainerEntityList(String appsetId, String serviceName);

    /**
     * 获取应用集（多节点）下容器列表
     *
     * @param appsetId
     * @return
     */
    List<ContainerEntity> getContainerEntityList(String appsetId);

    /**
     * 获取容器日志
     *
     * @param serviceName
     * @param container
     * @param capacity
     * @return
     */
    JSONObject getContainerLog(String serviceName, String container, int capacity);

    /**
     * 修改标签
     * @param nodeId
     * @param needModifiedLabels
     */
    void updateLabels(String nodeId, Map<String, String> needModifiedLabels);

    /**
     * 删除应用集（多节点）
     *
     * @param appsetId
     */
    void deleteAppSet(String appsetId);

    /**
     * 扩缩容
     *
     * @param appsetId
     * @param serviceName
     * @param replicas
     */
    void scaleContainer(String appsetId, String serviceName, int replicas);

    /**
     * 获取所有容器
     *
     * @return
     */
    List<Container> getAllContainer();

    /**
     * 创建应用集（多节点）
     *
     * @param diskFormat
     * @param appSetId
     */
    void create(String diskFormat, String appSetId);

    void uploadFile(InputStream fileAsStream, String composeName, String template);

    PerformanceItem queryRealTimePerformance(ContainerEntity containers, MetricType metricType, long time);

    void redeploy(String appSetId, String yml);

    // 集群配置与引擎集群创建
    void verifySwarmMode(SwarmModeSetting entity);

    /**
     * nodePort is a String here but an int in verifyNodeConn.
     */
    void verifyNodePort(String nodePort, int dockerPort);

    boolean pullImage(String dockerIp, int dockerPort, String imageName, long timeOut);

    void verifyNodeConn(String dockerIp, int nodePort);

    List<DockerResponseService> getAllService();

    // 获取最大副本数
    int getMaxReplicateds();

    void updateServiceImage(String serviceName, String image, String tag);
}
