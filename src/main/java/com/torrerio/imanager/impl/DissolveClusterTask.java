/*
 * Dissolves a cluster as a task whose @Step methods run in order 0, 10, 20, 30 and 40. initData
 * collects the cluster's child node ids, prepares the superclass state and fills clusterInfo and
 * childNodeInfos for the later steps. Next the parent node's clustering is switched off and each
 * child gets new, freshly built settings. updateDB then turns every node into a standalone
 * "SERVER" with parent "-1" and registers it as a monitored app. On failure or cancel, the parent
 * links are set back so the children point at the cluster id again.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Lists;
import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Reset;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 解散集群任务
 */
@ProcessAllTransient
public class DissolveClusterTask extends UpdateClusterTask implements Serializable {

    private static final long serialVersionUID = 202104429069012017L;

    /**
     * 构造函数
     *
     * @param clusterId 集群节点ID
     */
    public DissolveClusterTask(String clusterId) {
        super(clusterId);
    }

    /* (non-Javadoc)
     * @see com.torrerio.imanager.impl.UpdateClusterTask#setTransactionIDs(com.torrerio.icloud.commontypes.TransactionIDs)
     */
    @Override
    protected void setTransactionIDs(TransactionIDs value) {
        super.setTransactionIDs(value);
    }

    /**
     * On reset the task runs initData again, which rebuilds the child id list and the cluster
     * state from the current node records.
     */
    @Reset
    public void reset() {
        initData();
    }

    @Override
    @Step(order = 0, interruptable = false, transactionStepIndex = 0)
    public void initData() {
        // The nodes returned for the cluster id as parent can include the cluster node itself, so
        // the loop drops any id equal to clusterId (compared as strings, ignoring case).
        List<NodeInfo> childNodes = this.node.getNodesByParentId(clusterId);

        List<String> childNodeIdList = Lists.newArrayList();
        for (NodeInfo childNode : childNodes) {
            if (!StringUtils.equalsIgnoreCase(String.valueOf(childNode.id), clusterId)) {
                childNodeIdList.add(String.valueOf(childNode.id));
            }
        }
        // The child ids are handed to the superclass before super.initData and super.startNodes
        // run.
        super.setChildNodeIds(childNodeIdList.toArray(new String[childNodeIdList.size()]));

        super.initData();
        super.startNodes();

        // clusterInfo is read only after super.initData has run, and its name is appended to both
        // the step message and the log entry.
        updateStepMessage(0, new LocaleMessage(ComponentsImplResource.DISSOLVE_CLUSTER, ":" + clusterInfo.nodeName));
        logger.info(ComponentsImplResource.DISSOLVE_CLUSTER, ":" + clusterInfo.nodeName);
    }

    @Step(order = 10, transactionStepIndex = 0)
    public void updateClusterConfig() throws Exception {
        ServerSetting serverSettings = new ServerSetting();
        serverSettings.clusterSetting = new ServerSetting.ClusterSetting();
        // 主节点停用集群组件
        serverSettings.clusterSetting.enabled = false;
        serverSettings.clusterSetting.useLocal = false;
        serverSettings.controllableSetting = new ServerSetting.ControllableSetting();
        serverSettings.reporterSettings = new ServerSetting.ReporterSetting[0];

        updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_PARENT));
        try {
            super.updateClusterConfig(clusterInfo.ip, serverSettings);
            // Step 0's progress is split into childNodeInfos.size() + 1 slices, and the parent
            // takes the first one: with 3 children this sets 1/4 * 100 = 25.
            updateStepProgress(0, (float) (1.0 / (this.childNodeInfos.size() + 1) * 100));
        } catch (Exception e) {
            updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_PARENT_ERROR, clusterInfo.ip, e.getMessage()));
            updateStepProgress(0, 0F);
            logger.debug(e.getMessage(), e);
            // The cause is kept only in the debug log and in the step message with the parent IP.
            // Progress is reset to 0 and the step fails with a bare IllegalStateException.
            throw new IllegalStateException();
        }
    }

    @Step(order = 20, transactionStepIndex = 0)
    public void updateClusteraConfig() throws Exception {
        // Starts at 1 to count the parent's slice and is raised before each child, so with 3
        // children progress goes 50, 75, 100.
        double currProgress = 1;
        for (NodeInfo childNode : childNodeInfos) {
            currProgress++;

            // Unlike the parent, a child's ClusterSetting gets no explicit flags here; it is sent
            // exactly as constructed, with no reporters.
            ServerSetting serverSettings = new ServerSetting();
            serverSettings.reporterSettings = new ServerSetting.ReporterSetting[0];
            serverSettings.clusterSetting = new ServerSetting.ClusterSetting();
            serverSettings.controllableSetting = new ServerSetting.ControllableSetting();

            updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_CHILD, childNode.nodeName));
            try {
                super.updateClusterConfig(childNode.ip, serverSettings);
                updateStepProgress(0, (float) (currProgress /
                        (this.childNodeInfos.size() + 1) * 100));
            } catch (Exception e) {
                updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_CHILD_ERROR, childNode.ip, e.getMessage()));
                updateStepProgress(0, 0F);
                logger.debug(e.getMessage(), e);
                // Throwing inside the loop stops it, so the children after the first failing one
                // are not configured.
                throw new IllegalStateException();
            }
        }
    }

    @Step(order = 30, interruptable = false, transactionStepIndex = 0)
    public void updateDB() throws Exception {
        // The cluster node is removed from Zabbix and made a standalone SERVER with parent "-1".
        // Then each child id collected in initData gets the same type and parent change and its
        // own app registration.
        this.zabbixComponent.removeFromZabbix(this.clusterId);
        this.node.updateType(this.clusterId, "SERVER");
        this.node.updateParentId(this.clusterId, "-1");
        this.registerNodeAsApp(this.clusterId);

        for (String childNodeId : childNodeIds) {
            this.node.updateType(childNodeId, "SERVER");
            this.node.updateParentId(childNodeId, "-1");
            this.registerNodeAsApp(childNodeId);
        }
    }

    /**
     * Builds an app record from the node's row: the type is "iPortal" when resourceType equals
     * "PORTAL" and "iServer" otherwise. The app is inserted under the node's user name, gets its
     * address and IP, and is linked to the node id.
     */
    private void registerNodeAsApp(String nodeId) throws IOException {
        NodeInfo nodeInfo = this.node.getNodeById(null, nodeId);
        AppMonitoringInfo app = new AppMonitoringInfo();
        app.name = nodeInfo.nodeName;
        app.system = nodeInfo.operatingSystem.toString();
        app.type = StringUtils.equals(nodeInfo.resourceType, "PORTAL") ? "iPortal" : "iServer";

        String appId = this.serviceComponent.insertApp(app, nodeInfo.userName).resultId;
        String nodeIp = nodeInfo.ip;
        // When running under Docker, the IP used is the container IP looked up by the node's uuid
        // instead of the stored node IP.
        if (vmManagementFactory.isDocker()) {
            nodeIp = vmManagementFactory.getClientForImanager().getContainerIp(nodeInfo.uuid);
        }
        // Only the first product info's address is used, so the node must have at least one
        // product info.
        this.serviceComponent.updateAppAddress(appId, ((ProductInfo) nodeInfo.productInfos.get(0)).address, nodeIp);
        this.appNodeDao.insertAppNode(appId, String.valueOf(nodeInfo.id));
    }

    @Override
    @Step(order = 40, transactionStepIndex = 0)
    public void completed() {
        super.completed();
    }

    @Override
    @Failed(order = 0)
    public void failed() {
        // Rollback on failure keeps the cluster node's parent at "-1" and points each child back
        // at the cluster id before the superclass failure handling runs.
        this.node.updateParentId(this.clusterId, "-1");
        for (String childNodeId : childNodeIds) {
            this.node.updateParentId(childNodeId, this.clusterId);
        }
        super.failed();
    }

    @Override
    @Cancelled(order = 0)
    public void cancelled() {
        // Cancel uses the same rollback as failed: the cluster node keeps parent "-1" and the
        // children are re-parented to the cluster id.
        this.node.updateParentId(this.clusterId, "-1");
        for (String childNodeId : childNodeIds) {
            this.node.updateParentId(childNodeId, this.clusterId);
        }
        super.cancelled();
    }
}
