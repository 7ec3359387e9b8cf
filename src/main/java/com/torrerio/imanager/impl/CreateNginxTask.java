/*
 * Creates Nginx nodes through the same step sequence as the other node tasks, with no
 * operating-system branch. Every node waits for its address and then for SSH, gets a new password,
 * and runs the step at order 50. Unlike the other tasks, it overrides doAddNode to store each node
 * as an NginxNodeInfo carrying execDir and configDir, so those two setters feed the stored record.
 * completed registers each created node for real-time monitoring.
 */
package com.torrerio.imanager.impl;

import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.commontypes.CreatedNodeInfo;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TransactionIDs;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@ProcessAllTransient
public class CreateNginxTask extends CreateNodeTask implements Serializable{

	private static final long serialVersionUID = -3189334919146341192L;
	/**
	 * Nginx执行文件目录
	 */
	private String execDir;

	/**
	 * Nginx配置文件目录
	 */
	private String configDir;

	/**
	 * This constructor is protected, unlike the public constructors of the general, portal and
	 * server tasks, and it passes null for the third argument.
	 */
	protected CreateNginxTask(TaskInfo paramTaskInfo, String[] appIds) {
		super(paramTaskInfo, appIds, null);
	}

	/**
	 * 为任务设置事务 ID
	 */
	CreateNginxTask withTransactionIDs(TransactionIDs paramTransactionIDs) {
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
		super.createNode(false);
	}

	@Override
	protected int doAddNode(NodeInfo node) {
		NginxNodeInfo nginxInfo = new NginxNodeInfo();
		nginxInfo.nodeInfo=node;
		nginxInfo.path=this.execDir;
		nginxInfo.confpath=this.configDir;

		return nginxNodeDao.insertNginxNode(nginxInfo);

	}

	@Step(order = 10, isConcurrent = true,
			transactionStepIndex = 0)
	public void queryTask(int paramlndex) throws InterruptedException {
		super.queryTask(0, paramlndex);
	}

	@Step(order = 20, isConcurrent = true,
			transactionStepIndex = 1)
	public void untilIpReachable(int paramIndex) {

		super.untilIpReachable(1, paramIndex, 60, false);
		super.untilSSHConnectable(1, paramIndex);

	}

	@Step(order = 40, isConcurrent = true, transactionStepIndex = 2)
	public void updatePassword(int paramIndex) {
		updateStepProgress(2, paramIndex, 0.0F);

		super.startSetAdditionalInfo(2, paramIndex);

		String newPassword = super.updatePassword(2, paramIndex);


		// Only a non-blank new password is handed to endSetAdditionalInfo.
		if (StringUtils.isNotBlank(newPassword)) {
			super.endSetAdditionalInfo(2, paramIndex, newPassword);
		}
	}

	@Step(order = 50, isConcurrent = true, transactionStepIndex = 2)
	public void setZabbixServer(int paramIndex) {
		super.startSetAdditionalInfo(2, paramIndex);
		// The value from setZabbixServer goes straight to endSetAdditionalInfo, without the blank
		// check used for passwords.
		super.endSetAdditionalInfo(2, paramIndex,
				super.setZabbixServer(2, paramIndex));
	}

	@Step(order = 60, transactionStepIndex = 2)
	@Override
	public void completed() {
		super.completed();

		// The uuid lookup needs each created node id to be present in nodeMaps.
		for (CreatedNodeInfo createdNode : createdNodes) {
			MonitorEntity monitorEntity = new MonitorEntity();
			monitorEntity.id = createdNode.nodeId;
			monitorEntity.uuids = new String[] {nodeMaps.get(createdNode.nodeId).uuid};
			monitor.addNodeRealTimeMonitor(monitorEntity);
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

	public void setExecDir(String value){
		this.execDir=value;
	}

	public void setConfigDir(String value){
		this.configDir=value;
	}
}
