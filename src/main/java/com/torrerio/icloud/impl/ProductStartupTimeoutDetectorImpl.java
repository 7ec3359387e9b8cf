/*
 * Settles nodes that are stuck in a passing status. start schedules detect on one named thread
 * every interval seconds. Each run lists the nodes whose node status or first product status is
 * starting, stopping or restarting, pairs each node with the state its machine should reach, and
 * polls the machine through Virtualization. When the machine reaches that state, or the node has
 * waited timeout seconds, settle writes the machine's actual state to the node and a derived
 * status to its products. The since map, shared by reset callers and the detector thread, holds
 * when each node's wait began.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.NamedThreadFactory;
import com.torrerio.icloud.api.LifeCycle;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.ProductStartupTimeoutDetector;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.QueryNodesRequest;
import com.torrerio.icloud.commontypes.VMInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the passing statuses that starting, stopping, pausing, resuming and restarting give a node (the platform
 * does these in the background): every {@code interval} seconds it compares each such node with its virtual
 * machine and gives the node and its products the status the machine reached. A node whose machine does not
 * reach the expected state within {@code timeout} seconds (counted from {@link #reset(String[])} for a start)
 * takes the state of the machine; a product that did not start is START_FAILED.
 */
public class ProductStartupTimeoutDetectorImpl implements ProductStartupTimeoutDetector, LifeCycle {

	private static final Logger logger = LoggerFactory.getLogger(ProductStartupTimeoutDetectorImpl.class);

	/**
	 * Maps a node id to the millisecond its wait began; it is concurrent because reset runs on
	 * callers' threads while detect reads and prunes it.
	 */
	private final Map<Integer, Long> since = new ConcurrentHashMap<Integer, Long>();
	private Node node;
	private Virtualization virtualization;
	private int interval = 2;
	private int timeout = 300;
	private ScheduledExecutorService executor;

	public void setNode(Node node) {
		this.node = node;
	}

	public void setVirtualization(Virtualization virtualization) {
		this.virtualization = virtualization;
	}

	/**
	 * The interval is at least one second, and it is read only when start schedules the task, so a
	 * later change needs dispose and start to take effect.
	 */
	public void setInterval(int interval) {
		this.interval = Math.max(1, interval);
	}

	/**
	 * The timeout is not clamped: zero or less times out a node the first time its machine reports
	 * a status.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void reset(String[] nodeIds) {
		if (nodeIds == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (String id : nodeIds) {
			// Non-numeric ids, null included, are skipped because the map is keyed by the integer
			// node id.
			if (StringUtils.isNumeric(id)) {
				// This restarts the clock even for a node that is already being watched.
				since.put(Integer.valueOf(id), now);
			}
		}
	}

	@Override
	public synchronized void start() {
		// Calling start a second time keeps the one executor.
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("NodeStatusDetector"));
			executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					try {
						detect();
					} catch (RuntimeException e) {
						logger.warn("cannot update the status of nodes: {}", e.toString(), e);
					}
				}
			}, interval, interval, TimeUnit.SECONDS);
		}
	}

	@Override
	public void stop() {
		dispose();
	}

	@Override
	public synchronized void dispose() {
		if (executor != null) {
			// shutdownNow interrupts a run in progress, and clearing the field lets start create a
			// fresh executor later.
			executor.shutdownNow();
			executor = null;
		}
	}

	private void detect() {
		Map<Integer, NodeInfo> passing = new LinkedHashMap<Integer, NodeInfo>();
		QueryNodesRequest byNode = new QueryNodesRequest();
		byNode.pageSize = -1;
		byNode.statuses = Arrays.asList(NodeStatus.STARTING, NodeStatus.STOPPING, NodeStatus.REBOOTING);
		QueryNodesRequest byProduct = new QueryNodesRequest();
		byProduct.pageSize = -1;
		byProduct.productStatuses = Arrays.asList(ProductStatus.STARTING, ProductStatus.STOPPING,
				ProductStatus.REBOOTING);
		// A node that matches both queries is kept once, keyed by id, in the order it was first
		// seen.
		for (QueryNodesRequest request : Arrays.asList(byNode, byProduct)) {
			for (NodeInfo nodeInfo : node.queryNodes(request).getList()) {
				// A node without a machine uuid has nothing to poll, and a node whose statuses
				// pair with no expected state is left alone.
				if (StringUtils.isNotBlank(nodeInfo.uuid) && expected(nodeInfo) != null) {
					passing.put(nodeInfo.id, nodeInfo);
				}
			}
		}
		// Dropping ids that are no longer passing keeps the map bounded, but a reset for a node
		// not yet listed as passing is lost at the next run.
		Set<Integer> gone = new HashSet<Integer>(since.keySet());
		gone.removeAll(passing.keySet());
		for (Integer id : gone) {
			since.remove(id);
		}
		long now = System.currentTimeMillis();
		for (NodeInfo nodeInfo : passing.values()) {
			Long start = since.get(nodeInfo.id);
			// A node first seen here starts its wait now, unless reset has already recorded a time
			// for it.
			if (start == null) {
				since.put(nodeInfo.id, now);
				start = now;
			}
			VMInfo vm = virtualization.queryVM(nodeInfo.uuid);
			// When the platform gives no answer, the node stays passing and its clock keeps
			// running, but it cannot settle until a status comes back.
			if (vm == null || vm.status == null) {
				continue;
			}
			NodeStatus expected = expected(nodeInfo);
			// With the default timeout of 300 seconds, a wait that began at 10 000 ms times out on
			// the first run at or after 310 000 ms.
			boolean timedOut = now - start >= TimeUnit.SECONDS.toMillis(timeout);
			if (vm.status == expected || timedOut) {
				// The machine's actual status is written, not the expected one, so a timed-out
				// start whose machine is STOPPED leaves the node STOPPED.
				settle(nodeInfo, vm.status, expected == NodeStatus.RUNNING);
				since.remove(nodeInfo.id);
			}
		}
	}

	/** the state the machine of a node with a passing status goes to; null for a node without one */
	private static NodeStatus expected(NodeInfo nodeInfo) {
		// Only the first product counts, so a node with several products is judged by that product
		// alone.
		ProductStatus product = productStatus(nodeInfo);
		if (nodeInfo.nodeStatus == NodeStatus.STOPPING) {
			return NodeStatus.STOPPED;
		}
		if (nodeInfo.nodeStatus == NodeStatus.PAUSED) {
			// A paused node counts as passing only while its product is stopping.
			return product == ProductStatus.STOPPING ? NodeStatus.PAUSED : null;
		}
		if (nodeInfo.nodeStatus == NodeStatus.STARTING || nodeInfo.nodeStatus == NodeStatus.REBOOTING) {
			return NodeStatus.RUNNING;
		}
		// A running node whose product is still starting or restarting is held with RUNNING as the
		// target.
		if (nodeInfo.nodeStatus == NodeStatus.RUNNING
				&& (product == ProductStatus.STARTING || product == ProductStatus.REBOOTING)) {
			return NodeStatus.RUNNING;
		}
		return null;
	}

	private static ProductStatus productStatus(NodeInfo nodeInfo) {
		List<ProductInfo> products = nodeInfo.productInfos;
		return products == null || products.isEmpty() ? null : products.get(0).productStatus;
	}

	private void settle(NodeInfo nodeInfo, NodeStatus vmStatus, boolean starting) {
		ProductStatus product;
		if (vmStatus == NodeStatus.RUNNING) {
			product = ProductStatus.RUNNING;
		} else if (starting) {
			product = ProductStatus.START_FAILED;
		} else if (vmStatus == NodeStatus.STOPPED || vmStatus == NodeStatus.PAUSED) {
			product = ProductStatus.STOPPED;
		} else {
			product = ProductStatus.UNKNOWN;
		}
		String[] ids = new String[] { String.valueOf(nodeInfo.id) };
		// The node status is written before the product status, both for the same single id.
		node.updateNodeStatus(ids, vmStatus);
		node.updateProductStatus(ids, product);
		logger.info("node {} ({}) is {}, its products {}", nodeInfo.id, nodeInfo.nodeName, vmStatus, product);
	}
}
