/*
 * Adds one node to an existing cluster through task steps run in order. initData loads cluster and
 * child info, pauses cluster threshold alerting and starts the child; updateIServerClusterConfig
 * sends a setting with the controllable component enabled; updateDB re-parents the child in the
 * database and Zabbix; updateMonitor refreshes historical monitoring. thresholdClusterId carries
 * state from initData to whichever of completed, failed or cancelled ends the task, and each of
 * these re-enables the threshold that was paused.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Reset;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 添加集群成员任务
 */
@ProcessAllTransient
public class AddClusterMemberTask extends UpdateClusterMemberTask implements Serializable {
	private static final long serialVersionUID = 4630790176398573862L;
	/**
	 * Set only when initData found the cluster threshold enabled and disabled it; blank means
	 * there is nothing to re-enable.
	 */
	private String thresholdClusterId;

	public AddClusterMemberTask(String clusterId, String childNodeId, boolean isDeleteFloatIp) {
		super(clusterId, childNodeId);
		// Checked in updateDB: the child's floating IP is released only when this is true and the
		// child actually has one.
		this.removeFloatIP = isDeleteFloatIp;
	}

	@Override
	protected void setTransactionIDs(TransactionIDs value) {
		super.setTransactionIDs(value);
	}

	@Reset
	public void reset() {
		this.initData();
	}

	@Step(order = 0, interruptable = false, transactionStepIndex = 0)
	public void initData() {
		super.initData(true);

		// Remembering the ID ties this disabling to the single re-enable in enableThreshold at the
		// end of the task.
		if (clusterInfo.thresholdEntity.thresholdStatus.equals(ThresholdStatus.ENABLED)) {
			thresholdClusterId = clusterId;
			node.disableThreshold(clusterId);
		}
		this.updateStepMessage(0, new LocaleMessage(ComponentsImplResource.ADDING_CLUSTER_MEMBER,
				childNodeInfo.nodeName, clusterInfo.nodeName));
		logger.info(ComponentsImplResource.ADDING_CLUSTER_MEMBER, childNodeInfo.nodeName, clusterInfo.nodeName);

		super.startChildNode();
	}

	@Step(order = 10, transactionStepIndex = 0)
	public void updateIServerClusterConfig() throws Exception {
		ServerSetting serverSetting = new ServerSetting();
		serverSetting.controllableSetting = new ServerSetting.ControllableSetting();
		serverSetting.controllableSetting.enabled = true;
		super.updateIServerClusterConfig(serverSetting);
	}

	@Step(order = 20, interruptable = false, transactionStepIndex = 0)
	public void updateDB() throws Exception {
		// A non-empty result means the cluster is registered in Zabbix. The cluster and the child
		// are then removed first, and only the cluster is re-added after the type and parent
		// change. When the cluster is not registered, Zabbix is left untouched.
		List<?> clusterHosts = zabbixComponent.getHost(clusterInfo.hostName);
		if (clusterHosts.size() > 0) {
			zabbixComponent.removeFromZabbix(clusterId);
			zabbixComponent.removeFromZabbix(childNodeId);
		}
		if (removeFloatIP && StringUtils.isNotBlank(childNodeInfo.floatIp)) {
			removeChildFloatIP();
		}

		// 集群成员不再作为独立应用
		String appId = appNodeDao.getAppid(childNodeId);
		if (StringUtils.isNotBlank(appId)) {
			serviceComponent.removeApp(new String[]{appId}, false);
		}
		node.updateType(childNodeId, "CLUSTER");
		node.updateParentId(childNodeId, clusterId);

		if (clusterHosts.size() > 0) {
			zabbixComponent.addToZabbix(clusterId);
		}
	}

	@Step(order = 30, interruptable = false, transactionStepIndex = 0)
	public void updateMonitor() throws Exception {
		super.updateClusterHistoricalMonitor();
	}

	@Step(order = 40, transactionStepIndex = 0)
	@Override
	public void completed() {
		super.completed();
		enableThreshold();
	}

	@Failed(order = 0)
	@Override
	public void failed() {
		// Historical monitoring is refreshed before the base failure handling, the same order as
		// in cancelled.
		super.updateClusterHistoricalMonitor();
		super.failed();
		enableThreshold();
	}

	@Cancelled(order = 0)
	@Override
	public void cancelled() {
		super.updateClusterHistoricalMonitor();
		super.cancelled();
		enableThreshold();
	}

	private void removeChildFloatIP() {
		MethodResult result = nodeComponent.removeFloatingIP(childNodeId, null);
		// A null or unsuccessful result is logged and noted on the timeline but not thrown, so the
		// member is still added.
		if (result == null || !result.isSucceed) {
			String reason = result == null ? "" : StringUtils.defaultString(result.msg);
			logger.warn("Failed to remove floating ip {} of node {}: {}", childNodeInfo.floatIp, childNodeInfo.nodeName,
					reason);
			timeline.insert(ids.timelineId, ComponentsImplMessage.create(
					ComponentsImplResource.CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, "floating IP"));
		}
	}

	// 重新启用初始化时停用的集群阈值监控
	private void enableThreshold() {
		if (StringUtils.isNotBlank(thresholdClusterId)) {
			node.enableThreshold(thresholdClusterId);
		}
	}
}
