/*
 * Prepares and drives an update of a whole cluster. initData resets step 0 and loads the cluster
 * node and each id from childNodeIds, failing fast if any has a status outside allowedStatuses.
 * startNodes then starts or resumes the cluster and its children from those loaded statuses.
 * updateClusterConfig pushes a ServerSetting through UpdateClusterConfigTask. completed, failed
 * and cancelled change only step statuses and the timeline, never node statuses. setTransactionIDs
 * and setChildNodeIds must run before initData.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.Except;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.RemoteFactory;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;
import com.torrerio.icloud.impl.UpdateClusterConfigTask;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.dao.AppNodeDao;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * <h1>UpdateClusterTask</h1>
 * <p>
 * update cluster task.
 * </p>
 * <p>
 * 更新集群机器信息任务处理
 * </p>
 */
public class UpdateClusterTask {
	/** 事务各项ID */
	protected TransactionIDs ids;
	/** 集群id */
	protected String clusterId;
	/** 子节点id */
	protected String[] childNodeIds;
	/** 集群虚机信息 */
	protected NodeInfo clusterInfo;
	/** 子节点虚机信息 */
	protected List<NodeInfo> childNodeInfos;
	/** 任务上下文 */
	@Except
	protected transient TransactionContext context;
	/** 节点 */
	protected transient Node node;
	/** 监控 */
	protected transient Monitor monitor;
	/** 时间线 */
	protected transient Timeline timeline;
	protected transient ZabbixComponent zabbixComponent;
	/**
	 * Handed to each UpdateClusterConfigTask built by updateClusterConfig.
	 */
	private transient RemoteFactory remoteFactory;
	protected transient ServiceComponent serviceComponent;
	protected transient AppNodeDao appNodeDao;
	protected transient VmManagementFactory vmManagementFactory;

	private static MessageConveyor<ComponentsImplResource> messageConveyor = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(
			messageConveyor);
	protected static LocLogger logger =
			loggerFactory.getLocLogger(UpdateClusterTask.class);

	/**
	 * Unlike the member task's set, MOVING is absent, so a cluster or child that is MOVING is
	 * rejected.
	 */
	private final static Set<NodeStatus> allowedStatuses = Sets.newHashSet(
			NodeStatus.STARTING, NodeStatus.REBOOTING,
			NodeStatus.RUNNING, NodeStatus.STOPPED,
			NodeStatus.PAUSED
	);


	void setContext(TransactionContext context) {
		this.context = context;
	}


	public UpdateClusterTask() {
		super();
	}


	/**
	 * childNodeIds stays null until setChildNodeIds is called; initData would then throw
	 * NullPointerException.
	 */
	public UpdateClusterTask(String clusterId) {
		super();
		this.clusterId = clusterId;
	}


	/**
	 * <h1>setTransactionIds</h1>
	 * <p>
	 * 注入任务事务的各项 ID
	 * </p>
	 *
	 * @param value
	 *            {@link TransactionIDs} 对象
	 */
	protected void setTransactionIDs(TransactionIDs value) {
		// Keeps a clone so the caller's TransactionIDs instance can change without affecting this
		// task.
		this.ids = value.clone();
	}

	protected void setChildNodeIds(String[] value) {
		// ArrayUtils.clone copies the array and returns null for null input.
		this.childNodeIds = ArrayUtils.clone(value);
	}

	/**
	 * 任务最大并发量，只能单线程启用任务
	 */
	@ConcurrentCount
	public int getConcurrentCount() {
		// Read through @ConcurrentCount; 1 limits this task to one running instance.
		return 1;
	}


	/**
	 * init task data
	 */
	protected void initData() {
		// 第一个步骤里的各子步骤置为等待状态
		setStepStatus(0, TransactionStep.StepStatus.PENDING);
		// Progress is written only to the first content id of step 0.
		updateStepProgress(0, 0.0f);

		// The cluster node is checked before any child is loaded, so a cluster in a disallowed
		// state fails without reading the children.
		clusterInfo = node.getNodeById(null, clusterId);
		if(!allowedStatuses.contains(clusterInfo.nodeStatus)){
			throw new IllegalArgumentException("The current state of node does not allow this operation");
		}
		// A fresh list on each call; if a child fails the check, the list keeps the children
		// accepted before it.
		childNodeInfos = Lists.newArrayList();
		// Each id is looked up separately; a null NodeInfo from the lookup throws
		// NullPointerException in the status check.
		for (String id : childNodeIds){
			NodeInfo childNode = node.getNodeById(null, id);
			if(!allowedStatuses.contains(childNode.nodeStatus)){
				throw new IllegalArgumentException("The current state of node does not allow this operation");
			}
			childNodeInfos.add(childNode);
		}
	}


	/**
	 * <h1>startNodes</h1>
	 * <p>
	 * 开启虚拟机
	 * </p>
	 */
	protected void startNodes() {
		// One Virtualization instance is shared by all start calls in this pass.
		Virtualization virtualizaiton = getVirtualization();
		// 开启虚机
		startNode(virtualizaiton, clusterInfo);
		// The cluster node is handled first, then the children in childNodeIds order.
		for(NodeInfo childNode : childNodeInfos) {
			startNode(virtualizaiton, childNode);
		}
	}


	/**
	 * 更新iServer集群配置信息
	 *
	 * @param masterIp   节点地址
	 * @param serverSetting 服务配置
	 */
	protected void updateClusterConfig(String masterIp, ServerSetting serverSetting) throws Exception {
		// Runs synchronously with the same timeline id, so its entries share this task's timeline;
		// exceptions reach the caller.
		new UpdateClusterConfigTask(masterIp, serverSetting)
				.setTimelineId(ids.timelineId)
				.setRemoteFactory(remoteFactory)
				.setTimeline(timeline).run();
	}

	/*===================================================================
	 *
	 * 以下部分属于内部处理逻辑
	 *
	 *==================================================================*/

	protected void completed() {
		// Every content id of every step becomes DONE, but step 0 alone gets progress 100.
		setAllStepStatus(TransactionStep.StepStatus.DONE);
		updateStepProgress(0, 100.0f);
		timeline.insert(ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_COMPLETED));
	}


	protected void failed() {
		// Leaves node statuses untouched, unlike the per-member task, which marks its child
		// UNKNOWN.
		setAllStepStatus(TransactionStep.StepStatus.ERROR);
		timeline.insert(ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_FAILED));
	}


	protected void cancelled() {
		setAllStepStatus(TransactionStep.StepStatus.CANCELLED);
		timeline.insert(ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_CANCELLED));
	}


	protected void updateStepMessage(int i, LocaleMessage<Enum<?>> message) {
		// Only the first content id of step i gets the message.
		context.message(ids.stepContentIds[i][0], message);
	}


	protected void updateStepProgress(int i, float progress) {
		context.progress(ids.stepContentIds[i][0], progress);
	}


	/**
	 * Falls back to a new DefaultVirtualizationImpl when BeanFactory has no APIFactory.
	 */
	private Virtualization getVirtualization() {
		APIFactory api = BeanFactory.getAPIFactory();
		if (api != null) {
			return api.getVirtualization();
		} else {
			return new DefaultVirtualizationImpl();
		}
	}


	private void setAllStepStatus(TransactionStep.StepStatus newStatus) {
		setStepStatus(-1, newStatus);
	}


	/** stepIndex 为 -1 时设置所有步骤 */
	private void setStepStatus(int stepIndex, TransactionStep.StepStatus newStatus) {
		// An index of -1 selects every step; an index beyond the array selects none without error.
		for (int i = 0; i < ids.stepContentIds.length; i++) {
			String[] idList = ids.stepContentIds[i];
			if (stepIndex == i || stepIndex == -1) {
				for (String id : idList) {
					context.stepStatus(id, newStatus);
				}
			}
		}
	}


	/**
	 * Acts on the status loaded in initData, not on a fresh VM query, and the parameter node hides
	 * the Node field, reached here as this.node.
	 */
	private void startNode(Virtualization virtualizaiton, NodeInfo node) {
		// The start timeline entry is written for every node, even one that is neither STOPPED nor
		// PAUSED and so is not touched.
		timeline.insert(
				ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.UPDATE_CLUSTER_TASK_TIMELINE_STAET_VM));
		if (NodeStatus.STOPPED.equals(node.nodeStatus)) {
			// The node record is moved to its starting state before the VM call, with its id
			// wrapped in a one-element string array.
			this.node.starting(
					new String[]{
							String.valueOf(node.id)
					});
			virtualizaiton.startVM(node.uuid);
		} else if (NodeStatus.PAUSED.equals(node.nodeStatus)) {
			this.node.resume(
					new String[]{
							String.valueOf(node.id)
					});
			virtualizaiton.resumeVM(node.uuid);
		}
	}

}
