/*
 * Creates new nodes and joins them into a cluster whose first created node is the parent and the
 * rest are children. Steps run in order: nodes are created, then per-node concurrent steps query
 * the creation task, wait for IP reachability (and SSH on non-Windows systems) and set the
 * password. configureCluster then pushes server settings to each node through an UpdateIServerTask
 * and registers the cluster in Zabbix. Finally, completed starts real-time monitoring of all nodes
 * under the cluster's ID. A node configuration error ends the task, while a Zabbix failure is only
 * logged.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.ContextProvider;
import com.torrerio.icloud.api.Expect;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.RuntimeBeanConfigurator;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.api.VmManagementClient;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.OperatingSystem;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.constants.RuntimeBeanId;
import com.torrerio.icloud.impl.UpdateIServerTask;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 创建集群任务：第一个节点为集群节点（主节点），其余节点为其子节点
 */
@ProcessAllTransient
public class CreateClusterTask extends CreateNodeTask implements Serializable {

	private static final long serialVersionUID = -6016375096186734465L;

	/** 配置集群的步骤 */
	private static final int CONFIGURE_STEP = 3;

	/** 上下文提供者 */
	private transient ContextProvider contextProvider;
	/**
	 * Transient fields are null after deserialization, so updateIServerConfig checks for null
	 * again rather than relying on this initializer.
	 */
	private transient RuntimeBeanConfigurator beanConfigurator = RuntimeBeanConfigurator.NULL;

	public CreateClusterTask(TaskInfo paramTaskInfo, String[] appIds) {
		super(paramTaskInfo, appIds, null);
	}

	/**
	 * 为任务设置事务 ID
	 */
	CreateClusterTask withTransactionIDs(TransactionIDs paramTransactionIDs) {
		super.setTransactionIDs(paramTransactionIDs);
		return this;
	}

	@ConcurrentCount
	@Override
	public int getNodeCount() {
		return super.getNodeCount();
	}

	@Step(order = 0, interruptable = false,
			transactionStepIndex = 0)
	public void createNode() throws IOException {
		super.createNode(true);
	}

	@Step(order = 10, isConcurrent = true,
			transactionStepIndex = 0)
	public void queryTask(int paramlndex) throws InterruptedException {
		super.queryTask(0, paramlndex);
	}

	@Step(order = 20, isConcurrent = true,
			transactionStepIndex = 1)
	public void untilIpReachable(int paramIndex) {
		// Windows nodes are waited on only for IP reachability, with 60 passed in both branches;
		// other systems must also become SSH-connectable.
		if (operatingSystem == OperatingSystem.WINDOWS) {
			super.untilIpReachable(1, paramIndex, 60, true);
		} else {
			super.untilIpReachable(1, paramIndex, 60, false);
			super.untilSSHConnectable(1, paramIndex);
		}
	}

	@Step(order = 40, isConcurrent = true, transactionStepIndex = 2)
	public void updatePassword(int paramIndex) {
		updateStepProgress(2, paramIndex, 0.0F);

		super.startSetAdditionalInfo(2, paramIndex);

		String newPassword = null;
		if (operatingSystem == OperatingSystem.WINDOWS) {
			newPassword = super.updateWindowsPassword(2, paramIndex);
		} else {
			newPassword = super.updatePassword(2, paramIndex);
		}

		// endSetAdditionalInfo is skipped when no password came back, whether null or blank.
		if (StringUtils.isNotBlank(newPassword)) {
			super.endSetAdditionalInfo(2, paramIndex, newPassword);
		}
		updateStepProgress(2, paramIndex, 100.0F);
	}

	/**
	 * 主节点启用集群，子节点受主节点控制；最后把集群加入 Zabbix 监控
	 */
	@Step(order = 50, interruptable = false, transactionStepIndex = CONFIGURE_STEP)
	public void configureCluster() {
		NodeInfo clusterNode = getNodeInfo(0);
		int total = createdNodes.size();
		setStepStatus(CONFIGURE_STEP, 0, TransactionStep.StepStatus.PENDING);
		updateStepProgress(CONFIGURE_STEP, 0, 0.0F);
		sendMessage(CONFIGURE_STEP, 0, ComponentsImplMessage.create(ComponentsImplResource.CONFIGURE_CLUSTER));

		ServerSetting parentSetting = new ServerSetting();
		parentSetting.clusterSetting = new ServerSetting.ClusterSetting();
		parentSetting.clusterSetting.enabled = true;
		parentSetting.clusterSetting.useLocal = true;
		parentSetting.controllableSetting = new ServerSetting.ControllableSetting();
		sendMessage(CONFIGURE_STEP, 0,
				ComponentsImplMessage.create(ComponentsImplResource.CONFIGURING_CLUSTER_PARENT, clusterNode.nodeName));
		try {
			updateIServerConfig(clusterNode, parentSetting);
		} catch (Exception e) {
			reportConfigureError(ComponentsImplResource.CONFIGURING_CLUSTER_PARENT_ERROR, clusterNode, e);
		}
		// Progress has total + 1 shares: the parent fills the first, child i fills i + 1, and the
		// last share is reached only after Zabbix. For example, 3 nodes give 25%, 50%, 75%, then
		// 100%.
		updateStepProgress(CONFIGURE_STEP, 0, 100.0F / (total + 1));

		for (int i = 1; i < total; i++) {
			NodeInfo childNode = getNodeInfo(i);
			ServerSetting childSetting = new ServerSetting();
			childSetting.clusterSetting = new ServerSetting.ClusterSetting();
			childSetting.controllableSetting = new ServerSetting.ControllableSetting();
			childSetting.controllableSetting.enabled = true;
			sendMessage(CONFIGURE_STEP, 0,
					ComponentsImplMessage.create(ComponentsImplResource.CONFIGURING_CLUSTER_CHILD, childNode.nodeName));
			try {
				updateIServerConfig(childNode, childSetting);
			} catch (Exception e) {
				// reportConfigureError always throws, so the first failing node ends the step and
				// any later children are left unconfigured.
				reportConfigureError(ComponentsImplResource.CONFIGURING_CLUSTER_CHILD_ERROR, childNode, e);
			}
			updateStepProgress(CONFIGURE_STEP, 0, 100.0F * (i + 1) / (total + 1));
		}

		// A Zabbix registration failure, whether a null or unsuccessful response or a runtime
		// exception, only logs a warning and adds a timeline entry; the step still finishes at
		// 100%.
		try {
			CommonResponse response = zabbixComponent.addToZabbix(createdNodes.get(0).nodeId);
			if (response == null || !response.getSuccess()) {
				logger.warn("Failed to add cluster {} to zabbix: {}", clusterNode.nodeName,
						response == null ? "" : response.getErrorDes());
				insertTimeline(ComponentsImplResource.CONFIGURING_CLUSTER_ERROR, clusterNode.nodeName);
			}
		} catch (RuntimeException e) {
			logger.warn(e.getMessage(), e);
			insertTimeline(ComponentsImplResource.CONFIGURING_CLUSTER_ERROR, clusterNode.nodeName);
		}

		sendMessage(CONFIGURE_STEP, 0, ComponentsImplMessage.create(ComponentsImplResource.CONFIGURING_CLUSTER_DONE));
		updateStepProgress(CONFIGURE_STEP, 0, 100.0F);
	}

	@Step(order = 60, transactionStepIndex = CONFIGURE_STEP)
	@Override
	public void completed() {
		super.completed();

		// The monitor entity is keyed by the first created node's ID and lists the UUID of every
		// created node, parent first.
		MonitorEntity monitorEntity = new MonitorEntity();
		monitorEntity.id = createdNodes.get(0).nodeId;
		monitorEntity.uuids = new String[createdNodes.size()];
		for (int i = 0; i < createdNodes.size(); i++) {
			monitorEntity.uuids[i] = getNodeInfo(i).uuid;
		}
		monitor.addNodeRealTimeMonitor(monitorEntity);
	}

	@Failed(order = 0)
	@Override
	public void failed() {
		super.failed();
	}

	@Cancelled(order = 0)
	@Override
	public void cancelled() {
		super.cancelled();
	}

	@Expect
	public void setBeanConfigurator(RuntimeBeanConfigurator beanConfigurator) {
		this.beanConfigurator = beanConfigurator;
	}

	private void updateIServerConfig(NodeInfo nodeInfo, ServerSetting serverSetting) throws Exception {
		VmManagementClient client = vmManagementFactory.getClient(nodeInfo.ip, "root", nodeInfo.password);
		// Covers a null passed to setBeanConfigurator or left by deserialization, so
		// RuntimeBeanConfigurator.NULL does the configure call.
		RuntimeBeanConfigurator configurator = beanConfigurator != null ? beanConfigurator : RuntimeBeanConfigurator.NULL;
		UpdateIServerTask task = configurator.configure(RuntimeBeanId.UPDATE_ISERVER_TASK,
				new UpdateIServerTask(serverSetting));
		if (contextProvider != null) {
			contextProvider.provide(task);
		}
		// Without product infos the task gets a null address; otherwise it uses the first
		// product's address.
		String address = nodeInfo.productInfos == null || nodeInfo.productInfos.isEmpty() ? null
				: nodeInfo.productInfos.get(0).address;
		task.ip(nodeInfo.ip).uuid(nodeInfo.uuid).address(address).context(getTransactionContext())
				.client(client).stepContentId(transactionIds.stepContentIds[CONFIGURE_STEP][0])
				.setTimelineId(transactionIds.timelineId);
		try {
			task.run();
		} finally {
			// The client is disposed even when the task throws, before the exception reaches
			// reportConfigureError.
			client.dispose();
		}
	}

	private void reportConfigureError(ComponentsImplResource key, NodeInfo nodeInfo, Exception e) {
		logger.debug(e.getMessage(), e);
		sendMessage(CONFIGURE_STEP, 0,
				ComponentsImplMessage.create(key, nodeInfo.ip, StringUtils.defaultString(e.getMessage())));
		setStepStatus(CONFIGURE_STEP, 0, TransactionStep.StepStatus.ERROR);
		// Unlike BuildClusterTask, this keeps the cause; the step is marked ERROR before the
		// throw.
		throw new IllegalStateException(e);
	}
}
