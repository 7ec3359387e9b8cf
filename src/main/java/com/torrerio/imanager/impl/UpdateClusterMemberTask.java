/*
 * Carries one cluster child node through an update transaction. initData marks the child MOVING,
 * resets step 0 and loads the cluster and child NodeInfo, rejecting a child whose status is
 * outside allowedStatuses. startChildNode, updateIServerClusterConfig and
 * updateClusterHistoricalMonitor then act on the child's VM, its server configuration and the
 * cluster's monitor. completed, failed and cancelled set the child's final node status, every step
 * status and a timeline entry. Step messages, progress and statuses are all keyed by
 * ids.stepContentIds, so setTransactionIDs must run before initData or any step method.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.ContextProvider;
import com.torrerio.icloud.api.Except;
import com.torrerio.icloud.api.Expect;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.RuntimeBeanConfigurator;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.api.VmManagementClient;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.commontypes.ThresholdStatus;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.constants.RuntimeBeanId;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;
import com.torrerio.icloud.impl.UpdateIServerTask;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.components.NodeComponent;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.dao.AppNodeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * <h1>UpdateClusterMemberTask</h1>
 * <p>
 * update cluster member task.
 * </p>
 * <p>
 * 更新集群成员子节点任务处理
 * </p>
 */
public class UpdateClusterMemberTask {
	/** 事务各项ID */
	protected TransactionIDs ids;
	/** 集群id */
	protected String clusterId;
	/** 被修过节点id */
	protected String childNodeId;
	/** 集群虚机信息 */
	protected NodeInfo clusterInfo;
	/** 子节点虚机信息 */
	protected NodeInfo childNodeInfo;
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
	/** 上下文提供者 */
	private transient ContextProvider contextProvider;
	/** 节点服务 */
	protected transient NodeComponent nodeComponent;
	/** 虚机管理客户端工厂 */
	protected transient VmManagementFactory vmManagementFactory;
	/** 是否删除集群浮动IP标记 */
	protected boolean removeFloatIP;
	/** 服务功能 */
	protected transient ServiceComponent serviceComponent;
	protected transient AppNodeDao appNodeDao;

	/**
	 * Resolves ComponentsImplResource keys so the localized logger below can turn enum keys into
	 * text.
	 */
	private static MessageConveyor<ComponentsImplResource> messageConveyor = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(
			messageConveyor);
	protected static LocLogger logger = loggerFactory.getLocLogger(UpdateClusterMemberTask.class);
	/** 允许更新集群子节点的节点状态 */
	private static final Set<NodeStatus> allowedStatuses = Sets.newHashSet(
			NodeStatus.MOVING, NodeStatus.STARTING,
			NodeStatus.REBOOTING, NodeStatus.RUNNING,
			NodeStatus.STOPPED, NodeStatus.PAUSED
	);
	/**
	 * Starts as RuntimeBeanConfigurator.NULL rather than null, so updateIServerClusterConfig can
	 * call configure even if setBeanConfigurator was never called.
	 */
	private transient RuntimeBeanConfigurator beanConfigurator = RuntimeBeanConfigurator.NULL;

	/**
	 * Package-private; the context must be set before initData, because step status, progress and
	 * message calls all go through it.
	 */
	void setContext(TransactionContext context) {
		this.context = context;
	}


	public UpdateClusterMemberTask() {
		super();
	}


	/**
	 * Only the two ids are set here; node infos stay null until initData loads them.
	 */
	public UpdateClusterMemberTask(String clusterId, String childNodeId) {
		super();
		this.clusterId = clusterId;
		this.childNodeId = childNodeId;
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
		// Keeps the result of clone() rather than the caller's object, so later changes the caller
		// makes to its own instance are not seen through ids.
		this.ids = value.clone();
	}


	/**
	 * 任务最大并发量，只能单线程启用任务
	 */
	@ConcurrentCount
	public int getConcurrentCount() {
		// The transaction framework reads this through @ConcurrentCount; 1 means no two instances
		// of this task run at once.
		return 1;
	}


	/**
	 * init task data
	 *
	 * @param supportPause
	 *            不使用
	 */
	protected void initData(boolean supportPause) {
		// 设置节点为更新集群MOVING
		node.updateNodeStatusIfNot(childNodeId, NodeStatus.MOVING);
		// 第一个步骤里的各子步骤置为等待状态
		setStepStatus(0, TransactionStep.StepStatus.PENDING);
		// Progress goes only to the first content id of step 0, while the PENDING status above
		// covers every content id of that step.
		updateStepProgress(0, 0.0f);

		// The status update above comes first, so childNodeInfo is read after the MOVING change
		// has been requested; a null result from either lookup makes the status check below throw
		// NullPointerException.
		clusterInfo = node.getNodeById(null, clusterId);
		childNodeInfo = node.getNodeById(null, childNodeId);
		// Any status outside the six listed, such as UNKNOWN, aborts with
		// IllegalArgumentException; the child has already been asked to become MOVING by then.
		if (!allowedStatuses.contains(childNodeInfo.nodeStatus)) {
			throw new IllegalArgumentException(
					"The current state of node does not allow this operation");
		}
	}


	/**
	 * <h1>startChildNode</h1>
	 * <p>
	 * 开启虚拟机
	 * </p>
	 */
	protected void startChildNode() {
		// Uses the live VM state from queryVM rather than the NodeInfo status loaded in initData.
		Virtualization virtualizaiton = getVirtualization();
		// 开启虚机
		VMInfo vm = virtualizaiton.queryVM(childNodeInfo.uuid);
		// A VM that cannot be found is skipped silently, with no timeline entry and no exception.
		if (vm == null) {
			return;
		}
		// Only STOPPED is started and only PAUSED is resumed; a VM in any other state, RUNNING for
		// example, is left alone with no timeline entry.
		if (NodeStatus.STOPPED.equals(vm.status)) {
			timeline.insert(
					ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.UPDATE_CLUSTER_TASK_TIMELINE_STAET_VM));
			virtualizaiton.startVM(childNodeInfo.uuid);
		} else if (NodeStatus.PAUSED.equals(vm.status)) {
			timeline.insert(
					ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.UPDATE_CLUSTER_TASK_TIMELINE_STAET_VM));
			virtualizaiton.resumeVM(childNodeInfo.uuid);
		}
	}


	/**
	 * 更新iServer集群配置信息
	 */
	protected void updateIServerClusterConfig(ServerSetting serverSetting) throws Exception {
		// A new client is requested on each call for user root with the child's password; on a
		// Docker platform the factory returns a shared bean and ignores these arguments.
		VmManagementClient vmManagementClient = vmManagementFactory
				.getClient(childNodeInfo.ip, "root", childNodeInfo.password);
		// The task passes through beanConfigurator before use; with the NULL default it is used as
		// constructed.
		UpdateIServerTask task = beanConfigurator.configure(RuntimeBeanId.UPDATE_ISERVER_TASK, new UpdateIServerTask(
				serverSetting));
		// The context provider must fill the task's dependencies before its fluent setters and run
		// are called.
		contextProvider.provide(task);
		// Reads the address from the first productInfos entry, so an empty list throws
		// IndexOutOfBoundsException; the task reports into the first content id of step 0 and the
		// shared timeline.
		task.ip(childNodeInfo.ip).uuid(childNodeInfo.uuid).address(childNodeInfo.productInfos.get(0).address)
				.context(context).client(vmManagementClient).stepContentId(ids.stepContentIds[0][0]).setTimelineId(ids.timelineId);
		// Runs synchronously on this thread, and any exception it throws propagates to the caller
		// of this method.
		task.run();
	}


	/**
	 * update node historical monitor
	 */
	protected void updateClusterHistoricalMonitor() {
		// update node historical monitor
		List<NodeInfo> list = node.getNodesByParentId(clusterId);
		// Children with a blank uuid are left out; for example, three children, one with an empty
		// uuid, give a two-element array.
		List<String> uuidList = new ArrayList<>();
		// Inside this loop the name node is the NodeInfo, not the Node field.
		for (NodeInfo node : list) {
			if (StringUtils.isNotBlank(node.uuid)) {
				uuidList.add(node.uuid);
			}
		}
		// The first child's threshold status decides for the whole cluster; an empty child list
		// throws IndexOutOfBoundsException here, and a disabled threshold skips the monitor call.
		if (list.get(0).thresholdEntity.thresholdStatus.equals(ThresholdStatus.ENABLED)) {
			monitor.updateClusterChildNode(
				clusterId,
				uuidList.toArray(new String[uuidList.size()])
			);
		}
	}

	/*===================================================================
	 *
	 * 以下部分属于内部处理逻辑
	 *
	 *==================================================================*/

	protected void completed() {
		// Sets the child back to RUNNING and marks every content id of every step DONE, not only
		// step 0.
		node.updateNodeStatusIfNot(childNodeId, NodeStatus.RUNNING);
		setAllStepStatus(TransactionStep.StepStatus.DONE);
		updateStepProgress(0, 100.0f);
		timeline.insert(ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_COMPLETED));
	}


	protected void failed() {
		// On failure the child is left UNKNOWN rather than restored to its earlier status.
		node.updateNodeStatusIfNot(childNodeId, NodeStatus.UNKNOWN);
		setAllStepStatus(TransactionStep.StepStatus.ERROR);
		timeline.insert(ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_FAILED));
	}


	protected void cancelled() {
		// Cancellation also leaves the child UNKNOWN, like failure.
		node.updateNodeStatusIfNot(childNodeId, NodeStatus.UNKNOWN);
		setAllStepStatus(TransactionStep.StepStatus.CANCELLED);
		timeline.insert(ids.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_CANCELLED));
	}


	/**
	 * i selects the step; only its first content id receives the message, so a step with no
	 * content ids throws ArrayIndexOutOfBoundsException.
	 */
	protected void updateStepMessage(int i, LocaleMessage<Enum<?>> message) {
		context.message(ids.stepContentIds[i][0], message);
	}


	protected void updateStepProgress(int i, float progress) {
		context.progress(ids.stepContentIds[i][0], progress);
	}


	/**
	 * Falls back to a new DefaultVirtualizationImpl when no APIFactory is registered.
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
		// -1 is the sentinel that setStepStatus reads as every step.
		setStepStatus(-1, newStatus);
	}


	/** stepIndex 为 -1 时设置所有步骤 */
	private void setStepStatus(int stepIndex, TransactionStep.StepStatus newStatus) {
		// With stepContentIds {{"a","b"},{"c"}}, index 0 updates a and b, -1 updates a, b and c,
		// and an index of 5 updates nothing and raises no error.
		for (int i = 0; i < ids.stepContentIds.length; i++) {
			String[] idList = ids.stepContentIds[i];
			if (stepIndex == i || stepIndex == -1) {
				for (String id : idList) {
					context.stepStatus(id, newStatus);
				}
			}
		}
	}

	@Expect
	public void setBeanConfigurator(RuntimeBeanConfigurator beanConfigurator) {
		this.beanConfigurator = beanConfigurator;
	}


}
