/*
 * Creates virtual machines through the virtualization API and, from one background thread, polls
 * each machine it created until that machine is removed. createVM, remove and the poller share the
 * watches map. Each Watch keeps two flags that the poller advances: created once the platform task
 * succeeds, and ipReported once the machine's IP answers a reachability probe. start must be
 * called before any listener can fire, and dispose stops the thread but keeps the watches.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.NamedThreadFactory;
import com.torrerio.icloud.api.LifeCycle;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.api.VmCreator;
import com.torrerio.icloud.api.VmMonitor;
import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.InternalId;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskStatus;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.commontypes.VMSetting;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates virtual machines and follows them until they are removed from watch: every {@code interval} seconds it
 * follows the creation task of each machine on the platform; once that succeeded it tells the ip-reachable
 * listener (once, with the task id) when the machine's address answers, and the running listener (with the machine
 * id) while the machine runs. A machine whose creation failed is no longer watched.
 */
public class VmCreatorImpl implements VmCreator, VmMonitor, LifeCycle {

	private static final Logger logger = LoggerFactory.getLogger(VmCreatorImpl.class);
	private static final int REACHABLE_TIMEOUT = 3000;

	private final Map<InternalId, Watch> watches = new ConcurrentHashMap<InternalId, Watch>();
	private Virtualization virtualization;
	private VmMonitor.VmRunningListener runningListener;
	private VmMonitor.VmIpReachableListener ipReachableListener;
	/**
	 * Polling delay in seconds; setInterval raises values below one to one, and a change applies
	 * only at the next start.
	 */
	private int interval = 5;
	private ScheduledExecutorService executor;

	public void setVirtualization(Virtualization virtualization) {
		this.virtualization = virtualization;
	}

	public void setRunningListener(VmMonitor.VmRunningListener runningListener) {
		this.runningListener = runningListener;
	}

	public void setIpReachableListener(VmMonitor.VmIpReachableListener ipReachableListener) {
		this.ipReachableListener = ipReachableListener;
	}

	public void setInterval(int interval) {
		this.interval = Math.max(1, interval);
	}

	@Override
	public CreateVMResponse createVM(InternalId vmId, InternalId taskId, TemplateInfo template, VMSetting vmSetting,
			ResourceRequired resourceRequired) {
		CreateVMResponse response = virtualization.createVM(template, vmSetting, resourceRequired);
		// Only a successful response with a result is watched; failed calls are returned to the
		// caller and never polled. A repeated vmId replaces the earlier watch.
		if (response != null && response.getSuccess() && response.getResult() != null) {
			watches.put(vmId, new Watch(taskId, response.getResult().taskUUID, response.getResult().vmUUID));
		}
		return response;
	}

	@Override
	public void remove(InternalId vmId) {
		if (vmId != null) {
			watches.remove(vmId);
		}
	}

	@Override
	public synchronized void start() {
		// A second start while running does nothing. With a fixed delay, the next round begins
		// interval seconds after the previous one ends, however long the probes take.
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("VmMonitor"));
			executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					for (Map.Entry<InternalId, Watch> watch : watches.entrySet()) {
						try {
							check(watch.getKey(), watch.getValue());
						} catch (RuntimeException e) {
							logger.warn("cannot follow virtual machine {}: {}", watch.getValue().vmUuid, e.toString(),
									e);
						}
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
			// shutdownNow interrupts a round in progress, and clearing the field lets start create
			// a new executor later.
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Phase one waits for the creation task: a null or failed task drops the watch, and any status
	 * other than success retries next round. Phase two queries the machine on every round.
	 */
	private void check(InternalId vmId, Watch watch) {
		if (!watch.created) {
			TaskInfo task = virtualization.queryTask(watch.taskUuid);
			if (task == null || task.status == TaskStatus.FAILED) {
				logger.warn("creating virtual machine {} failed: {}", watch.vmUuid, task == null ? "" : task.error);
				watches.remove(vmId);
				return;
			}
			if (task.status != TaskStatus.SUCCESS) {
				return;
			}
			watch.created = true;
		}
		VMInfo vm = virtualization.queryVM(watch.vmUuid);
		if (vm == null) {
			return;
		}
		// The reachable listener fires once per watch, with the task id. The running listener
		// fires on every round while the status is running, so it can be called many times for one
		// machine.
		if (!watch.ipReported && StringUtils.isNotBlank(vm.ip) && reachable(vm.ip)) {
			watch.ipReported = true;
			if (ipReachableListener != null) {
				ipReachableListener.ipReachable(watch.taskId, watch.vmUuid);
			}
		}
		if (vm.status == NodeStatus.RUNNING && runningListener != null) {
			runningListener.running(vmId);
		}
	}

	/**
	 * Probes through InetAddress with a three-second limit; unknown hosts and other I/O errors
	 * count as unreachable.
	 */
	private static boolean reachable(String ip) {
		try {
			return InetAddress.getByName(ip).isReachable(REACHABLE_TIMEOUT);
		} catch (IOException e) {
			return false;
		}
	}

	private static final class Watch {
		final InternalId taskId;
		final String taskUuid;
		final String vmUuid;
		volatile boolean created;
		volatile boolean ipReported;

		Watch(InternalId taskId, String taskUuid, String vmUuid) {
			this.taskId = taskId;
			this.taskUuid = taskUuid;
			this.vmUuid = vmUuid;
		}
	}
}
