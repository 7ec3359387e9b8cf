/*
 * Serializable transaction task that deletes a set of nodes, one concurrent task per node id, all
 * within step 0. A task looks up its node and then takes one of three paths. A root cluster has
 * its child VMs deleted one after another. An Nginx node without a VM has only its configurations
 * removed. Anything else has its single VM deleted. Each VM delete polls until the VM disappears,
 * moving the task's progress along. After success, cleanup removes Zabbix monitoring, node and
 * group records, frees the IPs and writes a timeline entry. Failure and cancellation hooks mark
 * every step content id and also write to the timeline.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Lists;
import com.torrerio.common.base.Conditions;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.Except;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Network;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.IPStatus;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.MonitorEntity;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.QueryVMsRequest;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.commontypes.VirtualizationResponse;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.components.NginxAgentComponent;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.dao.GroupDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * Only the ids are serialized; all collaborators are transient and must be in place before a step
 * runs.
 */
@ProcessAllTransient
public class DeleteNodeTask implements Serializable {

	private static final long serialVersionUID = 8943733622933136122L;
	private static MessageConveyor<ComponentsImplResource> resourceMessages = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(resourceMessages);
	private static LocLogger logger = loggerFactory.getLocLogger(DeleteNodeTask.class);

	/**
	 * stepContentIds is indexed first by step set (always 0 here) and then by task index; every
	 * progress, message and status call goes through it.
	 */
	private TransactionIDs transactionIds;
	/**
	 * One entry per concurrent task; a task index selects the node id it deletes.
	 */
	private String[] nodeIds;
	@Except
	private transient TransactionContext transactionContext;
	private transient Node node;
	private transient Network network;
	private transient Monitor monitor;
	private transient ZabbixComponent zabbixComponent;
	private transient Timeline timeline;
	private transient GroupDao groupDao;
	private transient NginxAgentComponent nginxAgentComponent;

	void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}

	/**
	 * Copies the array, so later changes by the caller do not change which nodes are deleted.
	 */
	public DeleteNodeTask(String[] ids) {
		nodeIds = ids.clone();
	}

	protected void setTransactionIDs(TransactionIDs transactionIDs) {
		this.transactionIds = transactionIDs.clone();
	}

	/**
	 * The concurrency equals the number of ids, so deleteNode runs once for each task index from 0
	 * up to length - 1.
	 */
	@ConcurrentCount
	public int getConcurrentCount() {
		return nodeIds.length;
	}

	/**
	 * A missing node counts as done rather than failed. Any failure to delete a VM throws before
	 * the try block below, so in that case the records, group memberships and IPs are left as they
	 * were.
	 */
	@Step(order = 0, isConcurrent = true, transactionStepIndex = 0)
	public void deleteNode(int taskIndex) throws InterruptedException {
		// The step index of this step
		int stepIndex = 0;
		// Get the task node id corresponding to the task index.
		String nodeId = nodeIds[taskIndex];
		// Get the corresponding node information according to the node id
		NodeInfo node = this.node.getNodeById(null, nodeId);

		// Filled only on the cluster and plain VM paths; the Nginx-without-VM path never passes it
		// to the monitor.
		MonitorEntity entity = new MonitorEntity();
		// If the node does not exist, return directly.
		if (node == null) {
			sendMessage(stepIndex, taskIndex,
					new LocaleMessage(ComponentsImplResource.ENVIRONMENT_DOES_NOT_EXIST));
			setStepStatus(stepIndex, taskIndex, TransactionStep.StepStatus.DONE);
			setProgress(stepIndex, taskIndex, 100);
			return;
		}
		setStepStatus(stepIndex, taskIndex, TransactionStep.StepStatus.PENDING);
		sendMessage(stepIndex, taskIndex, new LocaleMessage(ComponentsImplResource.DELETE_NODE, ":" + node.nodeName));
		setProgress(stepIndex, taskIndex, 0);
		// record ids of deleted nodes from database
		List<String> nodeIdsToDelete = new ArrayList<>();
		List<String> ips = Lists.newArrayList();
		String errorMessage = "";

		// Start offset for the single-VM path, where the full 0–100 span belongs to one VM.
		float beginProgress = 0;
		// If it is a cluster node, delete all the child nodes one by one.
		if (node.resourceType.equals("CLUSTER") && node.parentId == -1) {
			// Only a node that is a CLUSTER with parentId -1 gets here. Its children are deleted
			// one after another, and each child gets an equal share of the progress range.
			List<NodeInfo> nodeInfos = this.node.getNodesByParentId(String.valueOf(node.id));
			entity.id = String.valueOf(node.id);
			entity.uuids = new String[nodeInfos.size()];
			// delete node with progress from 0 to 100
			for (int i = 0; i < nodeInfos.size(); i++) {
				NodeInfo nodeInfo = nodeInfos.get(i);
				// Child i of n starts at 100*i/n and spans 100/n; with 4 children, child 2 covers
				// 50 to 75.
				errorMessage = deleteVmAndWait(nodeInfo, stepIndex, taskIndex,
						(float) (100.0 * i / nodeInfos.size()), (float) (100 * 1.0 / nodeInfos.size()));
				if (StringUtils.isNotBlank(errorMessage)) {
					reportDeleteWarning(stepIndex, taskIndex, node.nodeName + errorMessage);
					// Throwing aborts the remaining children; those already deleted keep their
					// database rows because the cleanup block is never reached.
					throw new IllegalStateException();
				}
				ips.add(nodeInfo.ip);
				nodeIdsToDelete.add(String.valueOf(nodeInfo.id));
				entity.uuids[i] = nodeInfo.uuid;
			}
			// Real-time monitoring for all child UUIDs and the cluster's historical monitoring are
			// dropped only after every child VM is gone.
			this.monitor.removeRealTimeMonitor(entity);
			this.monitor.removeClusterHistoricalMonitor(String.valueOf(node.id));
			// The cluster's own id goes last, after its children's ids.
			nodeIdsToDelete.add(nodeId);
		} else if (node.resourceType.equals("NGINX") && StringUtils.isEmpty(node.uuid)) {
			// An Nginx node with an empty UUID has no VM to delete; only its configurations are
			// removed, and no IP is collected for release.
			this.nginxAgentComponent.deleteNginxConfs(String.valueOf(node.id));
			nodeIdsToDelete.add(nodeId);
			setProgress(stepIndex, taskIndex, 100);
		} else {
			errorMessage = deleteVmAndWait(node, stepIndex, taskIndex, beginProgress, 100);
			if (StringUtils.isNotBlank(errorMessage)) {
				reportDeleteWarning(stepIndex, taskIndex, node.nodeName + errorMessage);
				throw new IllegalStateException();
			}
			// The IP is collected only after the VM is confirmed gone, so a failed delete never
			// releases it.
			ips.add(node.ip);
			nodeIdsToDelete.add(nodeId);
			entity.id = String.valueOf(node.id);
			entity.uuids = new String[] { node.uuid };
			this.monitor.removeRealTimeMonitor(entity);
		}
		logger.info(ComponentsImplResource.DELETE_NODE, ":" + node.nodeName);
		setStepStatus(stepIndex, taskIndex, TransactionStep.StepStatus.DONE);
		setProgress(stepIndex, taskIndex, 100);
		// Zabbix errors are logged at debug level and ignored; the finally block runs the database
		// and IP cleanup either way.
		try {
			zabbixComponent.removeFromZabbix(nodeId);
		} catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
		} finally {
			// Nginx nodes are removed through the Nginx agent and all other nodes through the node
			// API; either way group memberships are then removed for the same ids.
			if (node.resourceType.equals("NGINX")) {
				this.nginxAgentComponent.deleteNginxNode(nodeIdsToDelete.toArray(new String[nodeIdsToDelete.size()]));
			} else {
				this.node.delete(nodeIdsToDelete.toArray(new String[nodeIdsToDelete.size()]));
			}
			this.groupDao.deleteMembersByNodeIds(nodeIdsToDelete);
			// Each collected IP returns to NON_ASSIGNED; the cluster's own IP is never collected,
			// so only its children's IPs are released.
			for (String ip : ips) {
				network.updateIPStatus(ip, IPStatus.NON_ASSIGNED);
			}
			timeline.insert(transactionIds.timelineId,
					ComponentsImplMessage.create(ComponentsImplResource.TASK_COMPLETED));
		}
	}

	/**
	 * On failure, every step content id in every step set becomes ERROR, not only those of the
	 * failing task.
	 */
	@Failed(order = 0)
	public void failed() {
		setTaskStatus(TransactionStep.StepStatus.ERROR);
		this.timeline.insert(transactionIds.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_FAILED));
	}

	/**
	 * On cancellation, every step content id becomes CANCELLED and the timeline records the
	 * cancellation.
	 */
	@Cancelled(order = 0)
	public void cancelled() {
		setTaskStatus(TransactionStep.StepStatus.CANCELLED);
		this.timeline.insert(transactionIds.timelineId,
				ComponentsImplMessage.create(ComponentsImplResource.TASK_CANCELLED));
	}

	/**
	 * Returns null on success or an error suffix starting with " failed:". The second and third
	 * arguments are passed straight on as the two progress indexes; callers pass step index 0 and
	 * then the task index.
	 */
	private String deleteVmAndWait(NodeInfo node, int index, int stepIndex, float start, float span) {
		// The virtualization service is fetched anew on every call, including each poll below.
		VirtualizationResponse response = getVirtualization().deleteVM(node.uuid);
		if (!response.getSuccess()) {
			return " failed: " + response.getErrorDes();
		}
		// A query filtered to this one UUID; an empty result list means the VM no longer exists.
		final QueryVMsRequest request = new QueryVMsRequest();
		request.setUuids(Lists.newArrayList(node.uuid));
		// poll until the VM is gone, updating the progress on each attempt
		boolean completed = Conditions.until(new Conditions.CountCallable() {
			@Override
			public boolean call(int count, int i) {
				Page result = getVirtualization().queryVMs(request);
				// Progress is start + span*i/count - 0.1, so it stays just under its end value;
				// with start 25, span 25, i 1 and count 2 it reports 37.4.
				setProgress(index, stepIndex, (float) (start + 1.0 * span * i / count - 0.1f));
				// A null list does not count as gone, so polling continues until the list is empty
				// or until returns false.
				if (result.getList() != null && result.getList().size() == 0) {
					return true;
				}
				return false;
			}
		}, 2 * 60, 5);
		// Conditions.until is called with 2*60 and 5; a false result becomes the timeout error.
		if (!completed) {
			return " failed: timed out";
		}
		return null;
	}

	/**
	 * The second argument is the task index. It addresses the progress slot and also selects the
	 * node id whose node and product status are set to UNKNOWN.
	 */
	private void reportDeleteWarning(int index, int stepIndex, String nodeName) {
		sendMessage(index, stepIndex, new LocaleMessage(ComponentsImplResource.DELETE_NODE, nodeName));
		setProgress(index, stepIndex, 0);
		node.updateNodeStatusIfNot(nodeIds[stepIndex], NodeStatus.UNKNOWN);
		node.updateProductStatus(new String[] { nodeIds[stepIndex] }, ProductStatus.UNKNOWN);
		logger.warn(ComponentsImplResource.DELETE_NODE, nodeName);
	}

	/**
	 * Falls back to a newly built DefaultVirtualizationImpl when BeanFactory has no API factory.
	 */
	private Virtualization getVirtualization() {
		APIFactory apiFactory = BeanFactory.getAPIFactory();
		if (apiFactory != null) {
			return apiFactory.getVirtualization();
		}
		return new DefaultVirtualizationImpl();
	}

	/**
	 * Passes -1, which marks every step content id of the transaction.
	 */
	private void setTaskStatus(TransactionStep.StepStatus status) {
		setStepStatusAt(-1, status);
	}

	/**
	 * The first index picks the step set and the second the task; an index outside the arrays
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void setStepStatus(int stepSetIndex, int stepIndex, TransactionStep.StepStatus stepStatus) {
		transactionContext.stepStatus(transactionIds.stepContentIds[stepSetIndex][stepIndex], stepStatus);
	}

	private void sendMessage(int stepSetIndex, int stepIndex, LocaleMessage<Enum<?>> localeMessage) {
		transactionContext.message(transactionIds.stepContentIds[stepSetIndex][stepIndex], localeMessage);
	}

	private void setProgress(int stepSetIndex, int stepIndex, float progress) {
		transactionContext.progress(transactionIds.stepContentIds[stepSetIndex][stepIndex], progress);
	}

	// -1 applies the status to every step set
	private void setStepStatusAt(int stepSetIndex, TransactionStep.StepStatus stepStatus) {
		// Any other index changes only that step set's ids; an index matching no set changes
		// nothing.
		for (int i = 0; i < this.transactionIds.stepContentIds.length; i++) {
			String[] stepContentIds = transactionIds.stepContentIds[i];
			if (stepSetIndex == i || stepSetIndex == -1) {
				for (String id : stepContentIds) {
					transactionContext.stepStatus(id, stepStatus);
				}
			}
		}
	}
}
