/*
 * Reacts to threshold events of a cluster by starting or stopping at most one member virtual
 * machine per event. Both handlers take the Node and Virtualization APIs from BeanFactory and list
 * the members through queryMembers. They then ask Virtualization to start or stop a VM. Only after
 * a successful call do they mark the node as starting or stopping and refresh its update time. A
 * failed call is logged as a warning and leaves the node's status alone.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.PerformanceListener;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.PerformanceEntity;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.VirtualizationResponse;
import com.torrerio.icloud.commontypes.VirtualTaskInfo;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * Threshold listener of a cluster (performance.id is the cluster node id, which is also the id of its master node):
 * above the maximum it starts one stopped member, below the minimum it stops one running member when the others can
 * carry the load. The master is never stopped.
 */
public class ClusterPerformance implements PerformanceListener {

	/**
	 * The localized logger and message formatter are static state shared by every instance, built
	 * from ComponentsImplResource.
	 */
	private static MessageConveyor<ComponentsImplResource> resourceMessages = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(resourceMessages);
	private static LocLogger logger = loggerFactory.getLocLogger(ClusterPerformance.class);

	@Override
	public void processMaximum(PerformanceEntity performance) {
		// Without a threshold the event is ignored.
		if (performance == null || performance.threshold == null) {
			return;
		}
		APIFactory factory = BeanFactory.getAPIFactory();
		// Without the API factory or its Node API nothing can be queried, so the event is dropped.
		if (factory == null || factory.getNode() == null) {
			return;
		}
		Node node = factory.getNode();
		// Only STOPPED members are tried, in query order; if starting one fails, the next one is
		// tried.
		for (NodeInfo member : queryMembers(node, performance)) {
			if (!NodeStatus.STOPPED.equals(member.nodeStatus)) {
				continue;
			}
			// The Node API takes ids as strings, so the numeric id is turned into its decimal
			// text.
			String[] ids = { String.valueOf(member.id) };
			VirtualizationResponse<VirtualTaskInfo> response = factory.getVirtualization().startVM(member.uuid);
			if (response == null || !response.getSuccess()) {
				logger.warn("cannot start cluster member " + member.hostName + ": "
						+ (response == null ? null : response.getErrorDes()));
				continue;
			}
			// The status changes only after startVM succeeded, and the return below ends the loop,
			// so at most one member starts per event.
			node.starting(ids);
			node.updateNodeUpdateTime(ids);
			logger.info(resourceMessages.format(ComponentsImplResource.START_VM, member.hostName));
			return;
		}
	}

	@Override
	public void processMinimum(PerformanceEntity performance) {
		if (performance == null || performance.threshold == null) {
			return;
		}
		APIFactory factory = BeanFactory.getAPIFactory();
		if (factory == null || factory.getNode() == null) {
			return;
		}
		Node node = factory.getNode();
		// These are the running members, without the master node, because queryMembers drops it.
		List<NodeInfo> running = new ArrayList<NodeInfo>();
		for (NodeInfo member : queryMembers(node, performance)) {
			if (NodeStatus.RUNNING.equals(member.nodeStatus)) {
				running.add(member);
			}
		}
		// With no running member there is nothing to stop.
		if (running.isEmpty()) {
			return;
		}
		// Spreads performance.total over the running members. With a total of 150, three running
		// members and maxUsage 60, the average is 50, below 60, so one member is stopped; with
		// maxUsage 50 or less nothing is stopped.
		double remainingAverage = performance.total / running.size();
		if (remainingAverage >= performance.threshold.maxUsage) {
			return;
		}
		// The last running member in query order is the one stopped.
		NodeInfo removed = running.get(running.size() - 1);
		String[] ids = { String.valueOf(removed.id) };
		Virtualization virtualization = factory.getVirtualization();
		VirtualizationResponse<VirtualTaskInfo> response = virtualization.stopVM(removed.uuid);
		if (response == null || !response.getSuccess()) {
			logger.warn("cannot stop cluster member " + removed.hostName + ": "
					+ (response == null ? null : response.getErrorDes()));
			// On failure no other member is tried and no status changes.
			return;
		}
		node.stopping(ids);
		node.updateNodeUpdateTime(ids);
		logger.info(resourceMessages.format(ComponentsImplResource.STOP_VM, removed.hostName));
	}

	/**
	 * Returns an empty list when the event names no uuids, and also when the query gives no page
	 * or no list.
	 */
	private List<NodeInfo> queryMembers(Node node, PerformanceEntity performance) {
		if (performance.uuids == null || performance.uuids.length == 0) {
			return Collections.emptyList();
		}
		QueryNodesRequest request = new QueryNodesRequest();
		request.pageSize = -1;
		// Only the nodes whose uuids the event names are queried.
		request.uuids = performance.uuids;
		Page<NodeInfo> page = node.queryNodes(request);
		List<NodeInfo> members = new ArrayList<NodeInfo>();
		if (page == null || page.getList() == null) {
			return members;
		}
		for (NodeInfo info : page.getList()) {
			// Drops the node whose id, as decimal text, equals performance.id.
			if (!String.valueOf(info.id).equals(performance.id)) {
				members.add(info);
			}
		}
		return members;
	}
}
