/*
 * Creates server nodes through the inherited node-creation flow and runs a fixed sequence of
 * steps, ordered by their @Step order values: create, poll the task, wait for IP and SSH, update
 * the password, set the Zabbix server, then complete. Concurrent steps receive a per-node index.
 * getNodeCount is annotated as the concurrency count. The path, user and password setters must be
 * called before the steps run, because doAddNode, updatePassword and completed read those fields.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.commontypes.CreatedNodeInfo;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NodeAuthorizationInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TransactionIDs;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@ProcessAllTransient
public class CreateServerTask extends CreateNodeTask implements Serializable{
	private static final long serialVersionUID = 3937469975108141168L;

	private String iServerPath;
	private String iServerUser;
	private String iServerPassword;

	public CreateServerTask(TaskInfo paramTaskInfo, String[] appIds, String proxyUrl){
		super(paramTaskInfo, appIds, proxyUrl);
	}

	/**
	 * 为任务设置事务 ID
	 */
	CreateServerTask withTransactionIDs(TransactionIDs paramTransactionIDs) {
		super.setTransactionIDs(paramTransactionIDs);
		// Returns this so the call can be chained after construction.
		return this;
	}

	public void setiServerPath(String iServerPath) {
		this.iServerPath = iServerPath;
	}

	public void setiServerUser(String iServerUser) {
		this.iServerUser = iServerUser;
	}

	public void setiServerPassword(String iServerPassword) {
		this.iServerPassword = iServerPassword;
	}

	@Override
	protected int doAddNode(NodeInfo paramNodeInfo) {
		// The path is written into the node before the parent adds it, so an unset iServerPath
		// leaves productPath null.
		paramNodeInfo.productPath = iServerPath;

		return super.doAddNode(paramNodeInfo);
	}

	@ConcurrentCount
	@Override
	public int getNodeCount() {
		return super.getNodeCount();
	}

	@Step(order = 0, interruptable = false,
			transactionStepIndex = 0)
	public void createNode() throws IOException {
		super.createNode(false);
	}

	@Step(order = 10, isConcurrent = true,
			transactionStepIndex = 0)
	public void queryTask(int paramlndex) throws InterruptedException {
		// Transaction step 0 matches this step's transactionStepIndex.
		super.queryTask(0, paramlndex);
	}

	@Step(order = 20, isConcurrent = true,
			transactionStepIndex = 1)
	public void untilIpReachable(int paramIndex) {
		// The IP wait must come before the SSH check for the same node; both report under
		// transaction step 1.
		super.untilIpReachable(1, paramIndex, 60, false);
		super.untilSSHConnectable(1, paramIndex);
	}

	@Step(order = 40, isConcurrent = true, transactionStepIndex = 2)
	public void updatePassword(int paramIndex) {
		// Progress starts at 0 before any work for this node.
		updateStepProgress(2, paramIndex, 0.0F);

		super.startSetAdditionalInfo(2, paramIndex);

		String newPassword = super.updatePassword(2, paramIndex, iServerPath);

		// The additional-info record is only closed when a non-blank password comes back;
		// otherwise it stays started without an end.
		if (StringUtils.isNotBlank(newPassword)) {
			super.endSetAdditionalInfo(2, paramIndex, newPassword);
		}
	}

	@Step(order = 50, isConcurrent = true, transactionStepIndex = 2)
	public void setZabbixServer(int paramIndex) {
		super.startSetAdditionalInfo(2, paramIndex);
		// Unlike updatePassword, the Zabbix result is passed on with no blank check.
		super.endSetAdditionalInfo(2, paramIndex,
				super.setZabbixServer(2, paramIndex));
	}

	@Step(order = 60, transactionStepIndex = 2)
	@Override
	public void completed() {
		super.completed();

		for (CreatedNodeInfo createdNode : createdNodes) {
			MonitorEntity monitorEntity = new MonitorEntity();
			monitorEntity.id = createdNode.nodeId;
			// nodeMaps must hold an entry for every created node id, or this lookup fails.
			monitorEntity.uuids = new String[]{nodeMaps.get(createdNode.nodeId).uuid};
			monitor.addNodeRealTimeMonitor(monitorEntity);


			// Every created node gets the same stored user and password.
			NodeAuthorizationInfo authorizationInfo = new NodeAuthorizationInfo(createdNode.nodeId, iServerUser, iServerPassword);
			node.insertNodeAuthorizationInfo(authorizationInfo);
		}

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

}
