/*
 * Turns one node into a cluster parent and the given nodes into its children. initData loads node
 * info and starts the nodes, the parent gets the cluster setting enabled with useLocal, each child
 * is made controllable, and then the database and Zabbix are updated. Steps 0 to 40 all report to
 * transaction step 0, and progress splits that step into one share for the parent plus one per
 * child. A configuration failure stops the task; failed or cancelled resets parent IDs to -1 and,
 * where node info was loaded, restores the original types.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Reset;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 组建集群任务
 */
@ProcessAllTransient
public class BuildClusterTask extends UpdateClusterTask implements Serializable {

    private static final long serialVersionUID = -3419575236940768253L;

    /**
     * 构造函数
     *
     * @param clusterId 作为集群节点（主节点）的节点ID
     * @param nodeIds   子节点ID
     */
    public BuildClusterTask(String clusterId, String[] nodeIds) {
        super(clusterId);
        super.setChildNodeIds(nodeIds);
    }

    @Override
    protected void setTransactionIDs(TransactionIDs value) {
        super.setTransactionIDs(value);
    }

    @Reset
    public void reset() {
        initData();
    }

    @Override
    @Step(order = 0, interruptable = false, transactionStepIndex = 0)
    public void initData() {
        super.initData();
        super.startNodes();

        updateStepMessage(0, new LocaleMessage(ComponentsImplResource.BUILD_CLUSTER, ":" + clusterInfo.nodeName));
        logger.info(ComponentsImplResource.BUILD_CLUSTER, ":" + clusterInfo.nodeName);
    }

    @Step(order = 10, transactionStepIndex = 0)
    public void updateClusterConfig() throws Exception {
        ServerSetting serverSettings = new ServerSetting();
        serverSettings.clusterSetting = new ServerSetting.ClusterSetting();
        // 主节点启用集群组件
        serverSettings.clusterSetting.enabled = true;
        serverSettings.clusterSetting.useLocal = true;
        serverSettings.controllableSetting = new ServerSetting.ControllableSetting();
        // An empty reporter array is set on the parent only; the child settings below carry no
        // reporter settings.
        serverSettings.reporterSettings = new ServerSetting.ReporterSetting[0];

        updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_PARENT, clusterInfo.nodeName));
        try {
            super.updateClusterConfig(clusterInfo.ip, serverSettings);
            // The parent takes the first of childCount + 1 shares; for example, 3 children give 1
            // / 4 * 100 = 25%.
            updateStepProgress(0, (float) (1.0 / (this.childNodeInfos.size() + 1) * 100));
        } catch (Exception e) {
            updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_PARENT_ERROR, clusterInfo.ip, e.getMessage()));
            updateStepProgress(0, 0F);
            logger.debug(e.getMessage(), e);
            // The error is already shown in the step message and logged at debug level, so the
            // thrown exception carries no message or cause; progress is reset to 0 first.
            throw new IllegalStateException();
        }
    }

    @Step(order = 20, transactionStepIndex = 0)
    public void updateClusterChildConfig() throws Exception {
        // Starts at 1 for the parent's share and is incremented before each child, so with 3
        // children progress goes 50%, 75%, 100%. The first failing child stops the loop, and later
        // children are not configured.
        double currProgress = 1;
        for (NodeInfo childNode : childNodeInfos) {
            currProgress++;

            ServerSetting serverSettings = new ServerSetting();
            serverSettings.clusterSetting = new ServerSetting.ClusterSetting();
            // 子节点受主节点控制
            serverSettings.controllableSetting = new ServerSetting.ControllableSetting();
            serverSettings.controllableSetting.enabled = true;

            updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_CHILD, childNode.nodeName));
            try {
                super.updateClusterConfig(childNode.ip, serverSettings);
                updateStepProgress(0, (float) (currProgress /
                        (this.childNodeInfos.size() + 1) * 100));
            } catch (Exception e) {
                updateStepMessage(0, new LocaleMessage(ComponentsImplResource.CONFIGURING_CLUSTER_CHILD_ERROR, childNode.ip, e.getMessage()));
                updateStepProgress(0, 0F);
                logger.debug(e.getMessage(), e);
                throw new IllegalStateException();
            }
        }
    }

    @Step(order = 30, interruptable = false, transactionStepIndex = 0)
    public void updateDB() throws Exception {
        this.node.updateType(this.clusterId, "CLUSTER");
        // Parent ID -1 marks the cluster node as top-level, while each child below gets the
        // cluster ID as its parent.
        this.node.updateParentId(this.clusterId, "-1");
        this.unregisterNodeApp(this.clusterId);
        // Every member is removed from Zabbix here, and only the cluster is added back after the
        // loop.
        this.zabbixComponent.removeFromZabbix(this.clusterId);

        for (String childNodeId : childNodeIds) {
            this.node.updateType(childNodeId, "CLUSTER");
            this.node.updateParentId(childNodeId, this.clusterId);
            this.unregisterNodeApp(childNodeId);
            this.zabbixComponent.removeFromZabbix(childNodeId);
        }

        this.zabbixComponent.addToZabbix(this.clusterId);
    }

    // 集群节点与子节点不再作为独立应用
    private void unregisterNodeApp(String nodeId) throws IOException {
        String appId = this.appNodeDao.getAppid(nodeId);
        if (StringUtils.isNotBlank(appId)) {
            this.serviceComponent.removeApp(new String[]{appId}, false);
        }
    }

    @Override
    @Step(order = 40, transactionStepIndex = 0)
    public void completed() {
        super.completed();
    }

    @Override
    @Failed(order = 0)
    public void failed() {
        restoreNodes();
        super.failed();
    }

    @Override
    @Cancelled(order = 0)
    public void cancelled() {
        restoreNodes();
        super.cancelled();
    }

    // 恢复为组建前的独立节点
    private void restoreNodes() {
        this.node.updateParentId(this.clusterId, "-1");
        // clusterInfo and childNodeInfos can be null when initData did not finish. Types are then
        // left unchanged, but parent IDs are still reset using the IDs given to the constructor.
        if (clusterInfo != null) {
            this.node.updateType(this.clusterId, clusterInfo.resourceType);
        }
        if (childNodeInfos != null) {
            for (NodeInfo childNode : childNodeInfos) {
                // The id field is converted with String.valueOf because the update calls take
                // string IDs.
                String childNodeId = String.valueOf(childNode.id);
                this.node.updateParentId(childNodeId, "-1");
                this.node.updateType(childNodeId, childNode.resourceType);
            }
        } else {
            for (String childNodeId : childNodeIds) {
                this.node.updateParentId(childNodeId, "-1");
            }
        }
    }
}
