/*
 * Removes a child node from a cluster as a series of ordered steps. The steps prepare the data,
 * turn off the cluster-controlled setting in the server configuration, make the child a standalone
 * server with its own app record, and rebuild the cluster's historical monitor. If the cluster's
 * threshold monitoring is enabled, initialisation disables it and keeps the cluster id in
 * thresholdClusterId. Completion, failure and cancellation then use that id to enable monitoring
 * again. Collaborators such as node, zabbixComponent, serviceComponent and appNodeDao are
 * inherited from UpdateClusterMemberTask.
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
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.utils.IPUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ProcessAllTransient
public class RemoveClusterMemberTask extends UpdateClusterMemberTask implements Serializable {
	private static final long serialVersionUID = -9213648258757714491L;
	/**
	 * Set only when initData found the cluster threshold enabled; a blank value means there is
	 * nothing to re-enable.
	 */
	private String thresholdClusterId;

	public RemoveClusterMemberTask(String clusterId, String childNodeId) {
		super(clusterId, childNodeId);
	}

	@Override
	protected void setTransactionIDs(TransactionIDs value) {
		super.setTransactionIDs(value);
	}

	@Reset
	public void reset() {
		// Reset reruns initData, which loads the data again and starts the child node again.
		this.initData();
	}

	@Step(order = 0, interruptable = false, transactionStepIndex = 0)
	public void initData() {
		super.initData(true);

		// Keeping the cluster id here is what lets the completion, failure and cancellation
		// handlers restore monitoring.
		if (clusterInfo.thresholdEntity.thresholdStatus.equals(ThresholdStatus.ENABLED)) {
			thresholdClusterId = clusterId;
			node.disableThreshold(clusterId);
		}
		this.updateStepMessage(0, new LocaleMessage(ComponentsImplResource.REMOVING_CLUSTER_CHILD,
				childNodeInfo.nodeName, clusterInfo.nodeName));
		logger.info(ComponentsImplResource.REMOVING_CLUSTER_CHILD, childNodeInfo.nodeName, clusterInfo.nodeName);

		super.startChildNode();
	}

	@Step(order = 10, transactionStepIndex = 0)
	public void updateIServerClusterConfig() throws Exception {
		ServerSetting serverSetting = new ServerSetting();
		serverSetting.controllableSetting = new ServerSetting.ControllableSetting();
		// The server setting sent to the cluster config carries only a disabled controllable
		// setting.
		serverSetting.controllableSetting.enabled = false;
		super.updateIServerClusterConfig(serverSetting);
	}

	@Step(order = 20, interruptable = false, transactionStepIndex = 0)
	public void updateDB() throws Exception {
		// If the cluster has a Zabbix host, the cluster is removed from Zabbix first, and at the
		// end of this step both the child and the cluster are added back.
		List<?> clusterHosts = zabbixComponent.getHost(clusterInfo.hostName);
		if (clusterHosts.size() > 0) {
			zabbixComponent.removeFromZabbix(clusterId);
		}
		// The child becomes a standalone SERVER with parent "-1", and is then reloaded so the app
		// record uses its current data.
		node.updateType(childNodeId, "SERVER");
		node.updateParentId(childNodeId, "-1");
		NodeInfo nodeInfo = node.getNodeById(null, childNodeId);

		AppMonitoringInfo appMonitoringInfo = new AppMonitoringInfo();
		appMonitoringInfo.name = nodeInfo.nodeName;
		appMonitoringInfo.system = nodeInfo.operatingSystem.toString();
		// Resource type PORTAL maps to iPortal; anything else, including null, maps to iServer.
		appMonitoringInfo.type = StringUtils.equals(nodeInfo.resourceType, "PORTAL") ? "iPortal"
				: "iServer";

		String appId = serviceComponent.insertApp(appMonitoringInfo, nodeInfo.userName).resultId;
		// Uses the first product's address, so the child needs at least one product; under Docker
		// the container IP replaces the derived IP.
		String address = IPUtil.getIP(nodeInfo.productInfos.get(0).address);
		if (vmManagementFactory.isDocker()) {
			address = vmManagementFactory.getClientForImanager().getContainerIp(nodeInfo.uuid);
		}
		serviceComponent.updateAppAddress(appId, nodeInfo.productInfos.get(0).address, address);
		appNodeDao.insertAppNode(appId, String.valueOf(nodeInfo.id));

		if (clusterHosts.size() > 0) {
			zabbixComponent.addToZabbix(childNodeId);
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
		getVirtualization();
	}

	@Failed(order = 0)
	@Override
	public void failed() {
		// Failure and cancellation rebuild the cluster monitor before the base handler runs, and
		// then restore the threshold.
		super.updateClusterHistoricalMonitor();
		super.failed();
		getVirtualization();
	}

	@Cancelled(order = 0)
	@Override
	public void cancelled() {
		super.updateClusterHistoricalMonitor();
		super.cancelled();
		getVirtualization();
	}

	// 重新启用初始化时停用的集群阈值监控
	private void getVirtualization() {
		if (StringUtils.isNotBlank(thresholdClusterId)) {
			node.enableThreshold(thresholdClusterId);
		}
	}
}
