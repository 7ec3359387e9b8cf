/*
 * Provisions nodes from a template: it creates one virtual machine (a container on Docker) per
 * node, registers each as a node, polls the platform task, waits for the IP and management
 * channel, optionally resets the root password, and enrols the node in Zabbix and its application.
 * Subclasses drive the per-node step methods with a (stepSetIndex, taskIndex) pair. The pair
 * indexes transactionIds.stepContentIds, and taskIndex also indexes createdNodes, vmTaskUuids,
 * passwordUpdatable and appIds. createNode must run first because it fills those structures, and
 * the transaction context and IDs must be set before any step reports. Serializable state lets a
 * rerun skip nodes already created, while transient collaborators must be injected again after
 * construction or deserialization.
 */
package com.torrerio.imanager.impl;

import com.torrerio.common.base.Conditions;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.api.Except;
import com.torrerio.icloud.api.Monitor;
import com.torrerio.icloud.api.Network;
import com.torrerio.icloud.api.Node;
import com.torrerio.icloud.api.SSHClient;
import com.torrerio.icloud.api.SSHClientManager;
import com.torrerio.icloud.api.Template;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.common.utils.Tool;
import com.torrerio.icloud.commontypes.AppServiceInfo;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.CreatedNodeInfo;
import com.torrerio.icloud.commontypes.HostInfo;
import com.torrerio.icloud.commontypes.IPInfo;
import com.torrerio.icloud.commontypes.IPStatus;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodeSource;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.OperatingSystem;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.icloud.commontypes.ProductStatus;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskStatus;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.TemplateSpecInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.commontypes.VMSetting;
import com.torrerio.icloud.dao.NginxNodeDao;
import com.torrerio.icloud.impl.DefaultVirtualizationImpl;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.icloud.impl.web.APIFactory;
import com.torrerio.icloud.impl.web.BeanFactory;
import com.torrerio.imanager.commontypes.TaskInfoForiMgr;
import com.torrerio.imanager.commontypes.VMSettingForiMgr;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.components.ZabbixComponent;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.utils.IPUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * <h1>CreateNodeTask</h1>
 * <p>
 * 创建节点任务的基类：创建虚拟机（Docker 平台上为容器）、登记节点、检查 IP 与管理通道、设置密码与监控。
 * </p>
 */
public abstract class CreateNodeTask implements Serializable {

	private static final long serialVersionUID = -4521797034619307751L;

	/**
	 * Resource bundle shared by the localized logger and by reportNotSupported, which formats
	 * operation names such as PASSWORD for the timeline.
	 */
	private static MessageConveyor<ComponentsImplResource> resourceMessages = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(resourceMessages);
	protected static LocLogger logger = loggerFactory.getLocLogger(CreateNodeTask.class);

	/**
	 * Host port range for Docker mappings; nextInt excludes the upper bound, so ports fall in
	 * 20000–59999.
	 */
	private static final int MIN_PORT = 20000;
	private static final int MAX_PORT = 60000;
	/**
	 * 120 polls at 5 s intervals bound VM task polling to about ten minutes, not counting call
	 * time.
	 */
	private static final int QUERY_TASK_COUNT = 120;
	/**
	 * 60 checks at 5 s intervals give the management channel about five minutes to come up.
	 */
	private static final int CHECK_SSH_COUNT = 60;
	private static final int INTERVAL_SECONDS = 5;
	/**
	 * Milliseconds allowed for each ICMP reachability test and each TCP connect in isReachable and
	 * isPortOpen.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int RDP_PORT = 3389;
	private static final int PASSWORD_LENGTH = 12;
	/**
	 * Progress points each endSetAdditionalInfo call adds; two calls starting from 0 reach exactly
	 * 100.
	 */
	private static final float ADDITIONAL_INFO_SPAN = 50.0F;
	private static final String ROOT = "root";
	/**
	 * Path inside the node where installAgent downloads the monitoring-agent setup script before
	 * running it.
	 */
	private static final String AGENT_SETUP_SCRIPT = "/tmp/imanager-agent-setup.sh";

	/** 创建请求 */
	protected TaskInfo taskInfo;
	/** 与各节点对应的应用 ID（SERVER/PORTAL），可为 null */
	protected String[] appIds;
	/** iManager 的访问地址，节点从此处下载监控代理安装脚本 */
	protected String baseUrl;
	/** 事务各项ID */
	protected TransactionIDs transactionIds;
	/** 模板的操作系统 */
	protected OperatingSystem operatingSystem;
	/** 已登记的节点，下标与任务下标一致 */
	protected List<CreatedNodeInfo> createdNodes = new CopyOnWriteArrayList<CreatedNodeInfo>();
	/** 节点 ID 到节点信息 */
	protected Map<String, NodeInfo> nodeMaps = new ConcurrentHashMap<String, NodeInfo>();
	/** 第一个节点作为集群节点，其余节点为其子节点 */
	private boolean cluster;
	/**
	 * Platform task UUID per task index, filled by createNode and polled by queryTask; cancelled()
	 * cancels every non-blank entry.
	 */
	private String[] vmTaskUuids;
	/**
	 * Per task index, whether the platform reported that the password must be changed after
	 * creation; this selects the path taken in updatePassword and updateWindowsPassword.
	 */
	private boolean[] passwordUpdatable;
	/**
	 * IPs locked for this task but not yet bound to a saved node; markCreateFailed returns them to
	 * NON_ASSIGNED.
	 */
	private List<String> unusedIps = new CopyOnWriteArrayList<String>();
	/**
	 * Last progress written per step content ID, so endSetAdditionalInfo can add its increment to
	 * the current value.
	 */
	private Map<String, Float> progresses = new ConcurrentHashMap<String, Float>();

	/**
	 * Set through the package-private setter; every step message, status and progress call goes
	 * through it.
	 */
	@Except
	private transient TransactionContext transactionContext;
	/**
	 * Collaborators are transient, so they are null after deserialization until they are injected
	 * again.
	 */
	protected transient Node node;
	protected transient Monitor monitor;
	protected transient NginxNodeDao nginxNodeDao;
	protected transient Template template;
	protected transient Network network;
	protected transient Timeline timeline;
	protected transient ZabbixComponent zabbixComponent;
	protected transient ServiceComponent serviceComponent;
	protected transient AppNodeDao appNodeDao;
	protected transient VmManagementFactory vmManagementFactory;
	protected transient SSHClientManager sshClientManager;

	protected CreateNodeTask(TaskInfo taskInfo, String[] appIds, String baseUrl) {
		this.taskInfo = taskInfo;
		// appIds is cloned so later changes to the caller's array do not affect this task; a null
		// array stays null.
		this.appIds = ArrayUtils.clone(appIds);
		this.baseUrl = baseUrl;
	}

	void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}

	/**
	 * 为任务设置事务 ID
	 */
	protected void setTransactionIDs(TransactionIDs transactionIDs) {
		// Keeps a clone rather than the caller's object; stepContentIds and timelineId are read
		// from it by every reporting helper.
		this.transactionIds = transactionIDs.clone();
	}

	/**
	 * 容器映射到主机的随机端口
	 */
	public static int randomPort() {
		return ThreadLocalRandom.current().nextInt(MIN_PORT, MAX_PORT);
	}

	public int getNodeCount() {
		// Number of nodes requested; it bounds the task indexes and the size of vmTaskUuids and
		// passwordUpdatable.
		return taskInfo.nodeCount;
	}

	/**
	 * 登记节点，返回节点 ID
	 */
	protected int doAddNode(NodeInfo nodeInfo) {
		// createNode treats a returned ID of zero or less as a failed save.
		return node.addNode(nodeInfo);
	}

	/**
	 * <h1>createNode</h1>
	 * <p>
	 * 按模板创建各节点的虚拟机并登记节点。重试时已创建的节点沿用已有的虚拟机。
	 * </p>
	 *
	 * @param isCluster
	 *            为 true 时第一个节点作为集群节点，其余节点登记为它的子节点
	 */
	protected void createNode(boolean isCluster) throws IOException {
		// Stored for buildNodeName, which names cluster members differently from independent
		// nodes.
		this.cluster = isCluster;
		int count = getNodeCount();
		// The arrays are allocated only on the first call, so a rerun keeps the task UUIDs and
		// password flags of nodes already created.
		if (vmTaskUuids == null) {
			vmTaskUuids = new String[count];
			passwordUpdatable = new boolean[count];
		}
		// Nodes already in createdNodes are reported as existing and skipped; creation resumes at
		// index start.
		int start = createdNodes.size();
		for (int i = 0; i < start; i++) {
			sendMessage(0, i, ComponentsImplMessage.create(ComponentsImplResource.VM_EXIST));
		}
		// When every node already exists, return before looking up the template, locking IPs or
		// touching the platform.
		if (start >= count) {
			return;
		}

		TemplateInfo templateInfo = template.getTemplateInfo(taskInfo.resourceType);
		// A missing template or template detail aborts the task and records the resource type in
		// the timeline.
		if (templateInfo == null || templateInfo.relatedInfo == null) {
			insertTimeline(ComponentsImplResource.NO_FOUND_TEMPLATE, taskInfo.resourceType);
			throw new IllegalStateException("No template for " + taskInfo.resourceType);
		}
		operatingSystem = templateInfo.relatedInfo.operatingSystem != null ? templateInfo.relatedInfo.operatingSystem
				: OperatingSystem.UNKNOWN;

		Virtualization virtualization = getVirtualization();
		boolean docker = vmManagementFactory.isDocker();
		ResourceRequired resourceRequired = buildResourceRequired();
		// Docker containers take no preassigned IP; otherwise IPs are locked only for the count −
		// start nodes still to create, and entry i − start belongs to task i.
		List<IPInfo> ipInfos = docker ? null : lockIPs(count - start);
		String physicalMachineName = docker ? resolvePhysicalMachineName(virtualization) : taskInfo.physicalMachineName;
		// One base-36 millisecond suffix is shared by every VM name in this call, with the index
		// telling them apart; for example, 1,000,000 ms becomes "lfls".
		String nameSuffix = Long.toString(System.currentTimeMillis(), Character.MAX_RADIX);

		for (int i = start; i < count; i++) {
			String nodeName = buildNodeName(i, count);
			setStepStatus(0, i, TransactionStep.StepStatus.PENDING);
			sendMessage(0, i, ComponentsImplMessage.create(ComponentsImplResource.CREATE_VM_WITH_NAME, nodeName));
			updateStepProgress(0, i, 0.0F);

			IPInfo ipInfo = ipInfos == null ? null : ipInfos.get(i - start);
			VMSetting setting = buildVMSetting(templateInfo, buildVmName(nameSuffix, i, count), ipInfo,
					physicalMachineName, docker);
			CreateVMResponse response = virtualization.createVM(templateInfo, setting, resourceRequired);
			// A null response, a failure flag or a missing result stops the whole loop; nodes
			// saved earlier stay in createdNodes for failed() to mark.
			if (response == null || !response.getSuccess() || response.getResult() == null) {
				String error = response == null ? "" : StringUtils.defaultString(response.getErrorDes());
				reportCreateFailed(0, i, nodeName, error);
				throw new IllegalStateException("Failed to create vm " + nodeName + ": " + error);
			}
			// The task UUID and password flag are recorded before the node is saved, so queryTask
			// and updatePassword can find them by index.
			vmTaskUuids[i] = response.getResult().taskUUID;
			passwordUpdatable[i] = response.getUpdatePassword();

			NodeInfo nodeInfo = buildNodeInfo(templateInfo, setting, resourceRequired, nodeName, docker);
			nodeInfo.uuid = response.getResult().vmUUID;
			// Cluster children point at the first node's ID. createdNodes.get(0) exists because
			// every index below i was added earlier in this call or a previous one.
			if (isCluster && i > 0) {
				nodeInfo.parentId = Integer.parseInt(createdNodes.get(0).nodeId);
			}
			int nodeId = doAddNode(nodeInfo);
			if (nodeId <= 0) {
				// If saving fails, the VM just created is deleted so no VM is left without a node
				// record.
				virtualization.deleteVM(nodeInfo.uuid);
				reportCreateFailed(0, i, nodeName, "");
				throw new IllegalStateException("Failed to save node " + nodeName);
			}
			if (ipInfo != null) {
				// The IP is now owned by a saved node, so it is removed from the set that
				// markCreateFailed would release.
				unusedIps.remove(ipInfo.ip);
			}
			nodeInfo.id = nodeId;
			CreatedNodeInfo createdNode = new CreatedNodeInfo();
			createdNode.nodeId = String.valueOf(nodeId);
			// nodeMaps is filled before the node is appended, so getNodeInfo(i) resolves as soon
			// as index i exists.
			nodeMaps.put(createdNode.nodeId, nodeInfo);
			createdNodes.add(createdNode);
			logger.info(ComponentsImplResource.CREATE_VM_WITH_NAME, nodeName);
		}
	}

	/**
	 * 轮询虚拟机创建任务直至完成
	 */
	protected void queryTask(int stepSetIndex, int taskIndex) throws InterruptedException {
		NodeInfo nodeInfo = getNodeInfo(taskIndex);
		String taskUuid = vmTaskUuids[taskIndex];
		Virtualization virtualization = getVirtualization();
		// Each poll ends in success (step DONE), failure (exception) or a progress update followed
		// by a 5-second sleep.
		for (int i = 0; i < QUERY_TASK_COUNT; i++) {
			TaskInfo task = virtualization.queryTask(taskUuid);
			if (task != null && TaskStatus.SUCCESS.equals(task.status)) {
				sendMessage(stepSetIndex, taskIndex,
						ComponentsImplMessage.create(ComponentsImplResource.CREATE_VM_DONE_WITH_NAME, nodeInfo.nodeName));
				updateStepProgress(stepSetIndex, taskIndex, 100.0F);
				setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.DONE);
				return;
			}
			// A null task, a FAILED status, or a null status carrying an error text all count as
			// failure.
			if (task == null || TaskStatus.FAILED.equals(task.status)
					|| (task.status == null && StringUtils.isNotBlank(task.error))) {
				String error = task == null ? "" : StringUtils.defaultString(task.error);
				reportCreateFailed(stepSetIndex, taskIndex, nodeInfo.nodeName, error);
				throw new IllegalStateException("Failed to create vm " + nodeInfo.nodeName + ": " + error);
			}
			// Progress is clamped to 10–99 while running; for example, a reported 0 shows 10, 55
			// shows 55 and 150 shows 99, so only success shows 100.
			updateStepProgress(stepSetIndex, taskIndex, Math.max(10.0F, Math.min(task.progress, 99)));
			TimeUnit.SECONDS.sleep(INTERVAL_SECONDS);
		}
		// All polls were used without a final status; the step is marked ERROR and the task
		// aborts.
		sendMessage(stepSetIndex, taskIndex,
				ComponentsImplMessage.create(ComponentsImplResource.TASK_STATUS_UNUSUAL, nodeInfo.nodeName));
		setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.ERROR);
		throw new IllegalStateException("Timed out creating vm " + nodeInfo.nodeName);
	}

	/**
	 * <h1>untilIpReachable</h1>
	 * <p>
	 * 等待节点获得 IP 且可达。Windows 节点不再检查 SSH，此处即完成检查步骤。
	 * </p>
	 *
	 * @param count
	 *            最多检查次数，每次间隔 5 秒
	 */
	protected void untilIpReachable(final int stepSetIndex, final int taskIndex, int count, final boolean isWindows) {
		final NodeInfo nodeInfo = getNodeInfo(taskIndex);
		final Virtualization virtualization = getVirtualization();
		setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.PENDING);
		sendMessage(stepSetIndex, taskIndex, ComponentsImplMessage.create(ComponentsImplResource.CHECKING_IP));
		updateStepProgress(stepSetIndex, taskIndex, 0.0F);
		insertTimeline(ComponentsImplResource.UPDATE_SERVER_TASK_TIMELINE_CHECK_IP);

		// Progress for this step stays in the 0–50 range; for example, index 6 of 12 gives 25. The
		// second half is left to untilSSHConnectable.
		boolean reachable = Conditions.until(new Conditions.CountCallable() {
			@Override
			public boolean call(int total, int index) {
				updateStepProgress(stepSetIndex, taskIndex, 50.0F * index / total);
				// When the node has no IP yet (Docker or no IP assigned), it is read from the
				// platform, and applyIp persists it and rewrites the product addresses.
				if (StringUtils.isBlank(nodeInfo.ip)) {
					VMInfo vm = virtualization.queryVM(nodeInfo.uuid);
					if (vm == null || StringUtils.isBlank(vm.ip)) {
						return false;
					}
					applyIp(nodeInfo, vm.ip);
				}
				return isReachable(nodeInfo, isWindows);
			}
		}, count, INTERVAL_SECONDS);

		if (!reachable) {
			sendMessage(stepSetIndex, taskIndex, ComponentsImplMessage.create(ComponentsImplResource.IP_UNREACHABLE));
			insertTimeline(ComponentsImplResource.UPDATE_SERVER_TASK_TIMELINE_IP_UNREACHABLE);
			setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.ERROR);
			throw new IllegalStateException("IP of " + nodeInfo.nodeName + " is unreachable");
		}
		sendMessage(stepSetIndex, taskIndex, ComponentsImplMessage.create(ComponentsImplResource.IP_CHECK_DONE));
		// Windows nodes end the step here at 100. Other nodes stop at 50, where
		// untilSSHConnectable continues in the 50–100 range.
		if (isWindows) {
			updateStepProgress(stepSetIndex, taskIndex, 100.0F);
			setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.DONE);
		} else {
			updateStepProgress(stepSetIndex, taskIndex, 50.0F);
		}
	}

	/**
	 * <h1>untilSSHConnectable</h1>
	 * <p>
	 * 等待节点的管理通道可用：虚拟机为 root 的 SSH 登录；Docker 容器不提供 SSH，其管理通道为 docker exec，检查容器处于运行状态。
	 * </p>
	 */
	protected void untilSSHConnectable(final int stepSetIndex, final int taskIndex) {
		final NodeInfo nodeInfo = getNodeInfo(taskIndex);
		insertTimeline(ComponentsImplResource.TIMELINE_CHECK_SSH);

		boolean connectable;
		// On Docker, readiness means the platform reports the container as RUNNING; the timeline
		// then notes that SSH itself is not supported.
		if (vmManagementFactory.isDocker()) {
			final Virtualization virtualization = getVirtualization();
			connectable = Conditions.until(new Conditions.CountCallable() {
				@Override
				public boolean call(int total, int index) {
					updateStepProgress(stepSetIndex, taskIndex, 50.0F + 50.0F * index / total);
					VMInfo vm = virtualization.queryVM(nodeInfo.uuid);
					return vm != null && NodeStatus.RUNNING.equals(vm.status);
				}
			}, CHECK_SSH_COUNT, INTERVAL_SECONDS);
			if (connectable) {
				insertTimeline(ComponentsImplResource.CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, "SSH");
			}
		} else {
			// Each attempt logs in as root with the current node password and runs a trivial
			// command. Any IO or runtime failure counts as not ready yet, and the client is
			// disposed after every attempt.
			connectable = Conditions.until(new Conditions.CountCallable() {
				@Override
				public boolean call(int total, int index) {
					updateStepProgress(stepSetIndex, taskIndex, 50.0F + 50.0F * index / total);
					SSHClient client = sshClientManager.get(nodeInfo.ip, ROOT, nodeInfo.password);
					try {
						client.execute("echo ok");
						return true;
					} catch (IOException | RuntimeException e) {
						logger.debug(e.getMessage(), e);
						return false;
					} finally {
						client.dispose();
					}
				}
			}, CHECK_SSH_COUNT, INTERVAL_SECONDS);
		}

		if (!connectable) {
			sendMessage(stepSetIndex, taskIndex, ComponentsImplMessage.create(ComponentsImplResource.IP_SSH_UNREACHABLE));
			insertTimeline(ComponentsImplResource.TIMELINE_SSH_UNREACHABLE);
			setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.ERROR);
			throw new IllegalStateException("SSH of " + nodeInfo.nodeName + " is unreachable");
		}
		sendMessage(stepSetIndex, taskIndex, ComponentsImplMessage.create(ComponentsImplResource.IP_CHECK_DONE));
		updateStepProgress(stepSetIndex, taskIndex, 100.0F);
		setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.DONE);
	}

	protected String updatePassword(int stepSetIndex, int taskIndex) {
		// Same as the three-argument form without the product-directory check.
		return updatePassword(stepSetIndex, taskIndex, null);
	}

	/**
	 * <h1>updatePassword</h1>
	 * <p>
	 * 平台要求创建后设置密码时，以创建时的一次性密码经 SSH 登录，把 root 密码改为申请的密码（未填写则随机生成）。
	 * </p>
	 *
	 * @param productPath
	 *            产品目录，不存在时记入时间线
	 * @return 新密码；未修改时返回 null
	 */
	protected String updatePassword(int stepSetIndex, int taskIndex, String productPath) {
		NodeInfo nodeInfo = getNodeInfo(taskIndex);
		insertTimeline(ComponentsImplResource.TIMELINE_SET_PASSWORD);
		// When the platform does not require a change, nothing is done and null is returned; on
		// Docker the timeline also records that setting a password is unsupported.
		if (!passwordUpdatable[taskIndex]) {
			if (vmManagementFactory.isDocker()) {
				reportNotSupported(resourceMessages.format(ComponentsImplResource.PASSWORD));
			}
			return null;
		}

		// The requested password is used when given; otherwise a random 12-character one is
		// generated.
		String newPassword = StringUtils.isNotBlank(taskInfo.password) ? taskInfo.password : generatePassword();
		// Logs in with the creation-time password generated in buildVMSetting and stored on the
		// node.
		SSHClient client = sshClientManager.get(nodeInfo.ip, ROOT, nodeInfo.password);
		try {
			if (StringUtils.isNotBlank(productPath)) {
				// A missing product directory is only recorded in the timeline and does not stop
				// the password change.
				String result = client.execute("test -d " + quote(productPath) + " && echo present || echo absent");
				if (!StringUtils.contains(result, "present")) {
					insertTimeline(ComponentsImplResource.UPDATE_SERVER_TASK_TIMELINE_DIR_ABSENT, productPath);
				}
			}
			// The user:password pair is shell-quoted and piped to chpasswd. Only IOException is
			// turned into a step error; runtime exceptions propagate, and the client is still
			// disposed.
			client.execute("echo " + quote(ROOT + ":" + newPassword) + " | chpasswd");
			// The new password is not persisted here; passing it to endSetAdditionalInfo stores it
			// on the node.
			return newPassword;
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			reportAdditionalInfoFailed(stepSetIndex, taskIndex, nodeInfo);
			throw new IllegalStateException(e);
		} finally {
			client.dispose();
		}
	}

	/**
	 * Windows 节点没有可供 iManager 登录修改密码的通道：平台未设置密码时如实报告。
	 *
	 * @return 始终为 null
	 */
	protected String updateWindowsPassword(int stepSetIndex, int taskIndex) {
		insertTimeline(ComponentsImplResource.TIMELINE_SET_PASSWORD);
		// No password is ever set on Windows; the timeline records it as unsupported when the
		// platform expected a change or the platform is Docker.
		if (passwordUpdatable[taskIndex] || vmManagementFactory.isDocker()) {
			reportNotSupported(resourceMessages.format(ComponentsImplResource.PASSWORD));
		}
		return null;
	}

	protected void updateStepProgress(int stepSetIndex, int taskIndex, float progress) {
		// Progress is remembered locally as well as sent, so endSetAdditionalInfo can build on it.
		String stepContentId = transactionIds.stepContentIds[stepSetIndex][taskIndex];
		progresses.put(stepContentId, progress);
		transactionContext.progress(stepContentId, progress);
	}

	protected void startSetAdditionalInfo(int stepSetIndex, int taskIndex) {
		setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.PENDING);
		sendMessage(stepSetIndex, taskIndex, ComponentsImplMessage.create(ComponentsImplResource.CONFIGURE_VM));
	}

	/**
	 * 结束一项附加信息设置：记录节点当前的密码（为空则不变），推进步骤进度。
	 */
	protected void endSetAdditionalInfo(int stepSetIndex, int taskIndex, String password) {
		NodeInfo nodeInfo = getNodeInfo(taskIndex);
		// The node is rewritten only when the password is non-blank and actually differs, which
		// also refreshes its update time.
		if (StringUtils.isNotBlank(password) && !StringUtils.equals(password, nodeInfo.password)) {
			nodeInfo.password = password;
			nodeInfo.updateTime = System.currentTimeMillis();
			node.updateNodeInfo(nodeInfo);
		}
		Float current = progresses.get(transactionIds.stepContentIds[stepSetIndex][taskIndex]);
		// The increment is added to the last recorded progress and capped at 100; for example, 50
		// becomes 100, a missing value becomes 50, and 80 is capped at 100.
		float progress = Math.min(100.0F, (current == null ? 0.0F : current) + ADDITIONAL_INFO_SPAN);
		updateStepProgress(stepSetIndex, taskIndex, progress);
		sendMessage(stepSetIndex, taskIndex,
				ComponentsImplMessage.create(ComponentsImplResource.SETTING_ADDITIONAL_INFO_DONE, nodeInfo.nodeName));
	}

	/**
	 * <h1>setZabbixServer</h1>
	 * <p>
	 * 把节点加入 Zabbix 监控；节点对应应用时登记应用地址并在节点内安装指向 Zabbix 服务器的监控代理。
	 * 失败记入时间线，不中断任务。
	 * </p>
	 *
	 * @return 节点当前的密码
	 */
	protected String setZabbixServer(int stepSetIndex, int taskIndex) {
		NodeInfo nodeInfo = getNodeInfo(taskIndex);
		insertTimeline(ComponentsImplResource.TIMELINE_SET_ZABBIX);
		try {
			// Zabbix failures, whether reported or thrown, are only logged and written to the
			// timeline so the task continues.
			CommonResponse response = zabbixComponent.addToZabbix(String.valueOf(nodeInfo.id));
			if (response == null || !response.getSuccess()) {
				logger.warn("Failed to add node {} to zabbix: {}", nodeInfo.nodeName,
						response == null ? "" : response.getErrorDes());
				insertTimeline(ComponentsImplResource.SETTING_ADDITIONAL_INFO_ERROR, nodeInfo.nodeName);
			}
		} catch (RuntimeException e) {
			logger.warn(e.getMessage(), e);
			insertTimeline(ComponentsImplResource.SETTING_ADDITIONAL_INFO_ERROR, nodeInfo.nodeName);
		}
		// App registration runs whether or not the Zabbix step succeeded.
		registerApp(taskIndex, nodeInfo);
		// Returns the stored password unchanged, so passing it to endSetAdditionalInfo leaves the
		// node record as it is.
		return nodeInfo.password;
	}

	protected void completed() {
		// Node and product statuses become RUNNING only if at least one node was created; every
		// step is set DONE at 100.
		String[] ids = getCreatedNodeIds();
		if (ids.length > 0) {
			node.updateNodeStatus(ids, NodeStatus.RUNNING);
			node.updateProductStatus(ids, ProductStatus.RUNNING);
		}
		setAllStepStatus(TransactionStep.StepStatus.DONE, 100.0F);
		timeline.insert(transactionIds.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_COMPLETED));
	}

	protected void failed() {
		// Steps are set to ERROR without changing their progress; nodes, IPs and apps are then
		// marked failed.
		setAllStepStatus(TransactionStep.StepStatus.ERROR, null);
		markCreateFailed();
		timeline.insert(transactionIds.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_FAILED));
	}

	protected void cancelled() {
		// Platform tasks are cancelled for every recorded UUID before the steps and nodes are
		// marked.
		if (vmTaskUuids != null) {
			Virtualization virtualization = getVirtualization();
			for (String taskUuid : vmTaskUuids) {
				if (StringUtils.isNotBlank(taskUuid)) {
					virtualization.cancelTask(taskUuid);
				}
			}
		}
		setAllStepStatus(TransactionStep.StepStatus.CANCELLED, null);
		markCreateFailed();
		timeline.insert(transactionIds.timelineId, ComponentsImplMessage.create(ComponentsImplResource.TASK_CANCELLED));
	}

	/*===================================================================
	 *
	 * 以下部分属于内部处理逻辑
	 *
	 *==================================================================*/

	protected NodeInfo getNodeInfo(int taskIndex) {
		// taskIndex must be below createdNodes.size(); a higher index throws from List.get.
		return nodeMaps.get(createdNodes.get(taskIndex).nodeId);
	}

	protected String[] getCreatedNodeIds() {
		// IDs are returned in creation order, so the cluster parent comes first.
		List<String> ids = new ArrayList<String>(createdNodes.size());
		for (CreatedNodeInfo createdNode : createdNodes) {
			ids.add(createdNode.nodeId);
		}
		return ids.toArray(new String[ids.size()]);
	}

	protected void sendMessage(int stepSetIndex, int taskIndex, LocaleMessage<?> message) {
		transactionContext.message(transactionIds.stepContentIds[stepSetIndex][taskIndex], message);
	}

	protected void setStepStatus(int stepSetIndex, int taskIndex, TransactionStep.StepStatus status) {
		transactionContext.stepStatus(transactionIds.stepContentIds[stepSetIndex][taskIndex], status);
	}

	protected void insertTimeline(ComponentsImplResource key, Serializable... args) {
		timeline.insert(transactionIds.timelineId, ComponentsImplMessage.create(key, args));
	}

	protected TransactionContext getTransactionContext() {
		return transactionContext;
	}

	protected Virtualization getVirtualization() {
		// Uses the virtualization from the API factory when one is registered, otherwise a new
		// default implementation.
		APIFactory apiFactory = BeanFactory.getAPIFactory();
		if (apiFactory != null) {
			return apiFactory.getVirtualization();
		}
		return new DefaultVirtualizationImpl();
	}

	private void reportNotSupported(String operation) {
		insertTimeline(ComponentsImplResource.CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, operation);
	}

	/**
	 * Sends the failure message, marks the step ERROR and logs the same localized key with the
	 * node name and error.
	 */
	private void reportCreateFailed(int stepSetIndex, int taskIndex, String nodeName, String error) {
		sendMessage(stepSetIndex, taskIndex,
				ComponentsImplMessage.create(ComponentsImplResource.CREATE_VM_FAILED_WITH_NAME, nodeName, error));
		setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.ERROR);
		logger.warn(ComponentsImplResource.CREATE_VM_FAILED_WITH_NAME, nodeName, error);
	}

	private void reportAdditionalInfoFailed(int stepSetIndex, int taskIndex, NodeInfo nodeInfo) {
		sendMessage(stepSetIndex, taskIndex,
				ComponentsImplMessage.create(ComponentsImplResource.SETTING_ADDITIONAL_INFO_ERROR, nodeInfo.nodeName));
		setStepStatus(stepSetIndex, taskIndex, TransactionStep.StepStatus.ERROR);
	}

	private void registerApp(int taskIndex, NodeInfo nodeInfo) {
		// Skips nodes without an app ID at their index or without products; for example, with one
		// app ID, task index 1 is skipped.
		if (appIds == null || taskIndex >= appIds.length || StringUtils.isBlank(appIds[taskIndex])
				|| nodeInfo.productInfos == null || nodeInfo.productInfos.isEmpty()) {
			return;
		}
		String appId = appIds[taskIndex];
		String address = nodeInfo.productInfos.get(0).address;
		try {
			// The IP comes from the first product address; on Docker the container IP reported by
			// the management client replaces it.
			String ip = IPUtil.getIP(address);
			if (vmManagementFactory.isDocker()) {
				ip = vmManagementFactory.getClientForImanager().getContainerIp(nodeInfo.uuid);
			}
			// The app address is updated first, then the app is linked to the node, then the agent
			// is installed. A failure in any step is logged and recorded without failing the task.
			serviceComponent.updateAppAddress(appId, address, ip);
			appNodeDao.insertAppNode(appId, String.valueOf(nodeInfo.id));
			installAgent(appId, ip, nodeInfo);
		} catch (IOException | RuntimeException e) {
			logger.warn(e.getMessage(), e);
			insertTimeline(ComponentsImplResource.SETTING_ADDITIONAL_INFO_ERROR, nodeInfo.nodeName);
		}
	}

	/**
	 * 在节点内下载并执行 iManager 提供的监控代理安装脚本，代理安装完成后回调 iManager。
	 */
	private void installAgent(String appId, String ip, NodeInfo nodeInfo) throws IOException {
		// Without an iManager address there is nothing to download from, so the agent is not
		// installed.
		if (StringUtils.isBlank(baseUrl)) {
			return;
		}
		if (operatingSystem == OperatingSystem.WINDOWS) {
			reportNotSupported(resourceMessages.format(ComponentsImplResource.ZABBIX_MONITOR));
			return;
		}
		// A trailing slash is removed from baseUrl so the path joins without a double slash; the
		// app ID and IP are passed as query parameters.
		String url = StringUtils.removeEnd(baseUrl, "/") + "/packages/setupscript?os=linux&id=" + appId + "&ip=" + ip;
		// Docker runs the download and the script as two exec calls; over SSH, && runs the script
		// only if curl succeeded.
		if (vmManagementFactory.isDocker()) {
			VmManagementDockerClientForiManager client = vmManagementFactory.getClientForImanager();
			client.execCommand(nodeInfo.uuid, "curl -fsSL -o " + AGENT_SETUP_SCRIPT + " " + url);
			client.execCommand(nodeInfo.uuid, "sh " + AGENT_SETUP_SCRIPT);
		} else {
			SSHClient client = sshClientManager.get(nodeInfo.ip, ROOT, nodeInfo.password);
			try {
				client.execute("curl -fsSL -o " + AGENT_SETUP_SCRIPT + " " + quote(url) + " && sh " + AGENT_SETUP_SCRIPT);
			} finally {
				client.dispose();
			}
		}
	}

	private void markCreateFailed() {
		String[] ids = getCreatedNodeIds();
		if (ids.length > 0) {
			// Created nodes become UNKNOWN with products CREATE_FAILED; the check skips the status
			// calls when no node was saved.
			node.updateNodeStatus(ids, NodeStatus.UNKNOWN);
			node.updateProductStatus(ids, ProductStatus.CREATE_FAILED);
		}
		// IPs still locked but never bound to a saved node are released, and the list is cleared
		// so a second call releases nothing again.
		for (String ip : unusedIps) {
			network.updateIPStatus(ip, IPStatus.NON_ASSIGNED);
		}
		unusedIps.clear();
		if (appIds != null) {
			for (String appId : appIds) {
				// Only all-digit app IDs are marked failed; for example, "12" is marked, while
				// null or "abc" is skipped.
				if (NumberUtils.isDigits(appId)) {
					serviceComponent.setStatusForFailed(Long.parseLong(appId));
				}
			}
		}
	}

	private List<IPInfo> lockIPs(int count) {
		List<IPInfo> ipInfos = network.lockAvailableIPs(count);
		// Partial allocation is rolled back: for example, if 3 IPs are needed and 2 are locked,
		// both are released and the task aborts.
		if (ipInfos == null || ipInfos.size() < count) {
			if (ipInfos != null) {
				for (IPInfo ipInfo : ipInfos) {
					network.updateIPStatus(ipInfo.ip, IPStatus.NON_ASSIGNED);
				}
			}
			insertTimeline(ComponentsImplResource.NO_AVAILABLE_IP);
			throw new IllegalStateException("No available ip");
		}
		for (IPInfo ipInfo : ipInfos) {
			// Locked IPs are tracked until createNode binds each one to a saved node.
			unusedIps.add(ipInfo.ip);
		}
		return ipInfos;
	}

	private String resolvePhysicalMachineName(Virtualization virtualization) {
		// An explicit host name wins; otherwise the first host's UUID is used, and null is used
		// when none is listed.
		if (StringUtils.isNotBlank(taskInfo.physicalMachineName)) {
			return taskInfo.physicalMachineName;
		}
		Page<HostInfo> hosts = virtualization.queryHosts(null);
		if (hosts != null && hosts.getList() != null && !hosts.getList().isEmpty()) {
			return hosts.getList().get(0).uuid;
		}
		return null;
	}

	private ResourceRequired buildResourceRequired() {
		ResourceRequired required = new ResourceRequired();
		required.specName = taskInfo.nodeSpec;
		required.requiredCPU = taskInfo.cpu;
		required.requiredMEM = taskInfo.memory;
		required.requiredDisk = taskInfo.disk;
		// Each node requests exactly one IP.
		required.requiredIP = 1;
		// Missing CPU or memory is filled from the named spec, and disk is filled only in that
		// case too; for example, cpu 4, memory 0, disk 0 with spec values 2/4096/40 yields
		// 4/4096/40.
		if ((required.requiredCPU <= 0 || required.requiredMEM <= 0) && StringUtils.isNotBlank(taskInfo.nodeSpec)) {
			TemplateSpecInfo spec = template.getTemplateSpecInfo(taskInfo.nodeSpec);
			if (spec != null) {
				required.requiredCPU = required.requiredCPU > 0 ? required.requiredCPU : spec.cpu;
				required.requiredMEM = required.requiredMEM > 0 ? required.requiredMEM : spec.memory;
				required.requiredDisk = required.requiredDisk > 0 ? required.requiredDisk : spec.disk;
			}
		}
		return required;
	}

	private VMSetting buildVMSetting(TemplateInfo templateInfo, String vmName, IPInfo ipInfo,
			String physicalMachineName, boolean docker) {
		VMSetting setting;
		// Requests of the iManager subtype also carry FTP credentials into the setting.
		if (taskInfo instanceof TaskInfoForiMgr) {
			VMSettingForiMgr settingForiMgr = new VMSettingForiMgr();
			settingForiMgr.ftpUsername = ((TaskInfoForiMgr) taskInfo).ftpUsername;
			settingForiMgr.ftpPassword = ((TaskInfoForiMgr) taskInfo).ftpPassword;
			setting = settingForiMgr;
		} else {
			setting = new VMSetting();
		}
		setting.vmName = vmName;
		setting.hostName = vmName;
		// Each VM gets its own random creation-time password, which later SSH steps use to log in.
		setting.password = generatePassword();
		setting.physicalMachineName = physicalMachineName;
		if (ipInfo != null) {
			setting.ip = ipInfo.ip;
			setting.netmask = ipInfo.netmask;
			setting.gateway = ipInfo.gateway;
		}
		Map<String, Integer> portMapping = new HashMap<String, Integer>();
		// On Docker each numeric app port gets a distinct random host port. The key is normalized,
		// so " 08090 " maps under "8090"; uniqueness holds only within this VM.
		if (docker) {
			Set<Integer> usedPorts = new HashSet<Integer>();
			for (AppServiceInfo app : getApps(templateInfo)) {
				if (NumberUtils.isDigits(StringUtils.trim(app.port))) {
					int port = randomPort();
					while (!usedPorts.add(port)) {
						port = randomPort();
					}
					portMapping.put(String.valueOf(Integer.parseInt(StringUtils.trim(app.port))), port);
				}
			}
		}
		setting.portMapping = portMapping;
		return setting;
	}

	private NodeInfo buildNodeInfo(TemplateInfo templateInfo, VMSetting setting, ResourceRequired required,
			String nodeName, boolean docker) {
		long now = System.currentTimeMillis();
		NodeInfo nodeInfo = new NodeInfo();
		// -1 means no parent; createNode overrides it for cluster children.
		nodeInfo.parentId = -1;
		nodeInfo.nodeName = nodeName;
		nodeInfo.hostName = setting.hostName;
		nodeInfo.resourceType = taskInfo.resourceType;
		nodeInfo.nodeSpec = taskInfo.nodeSpec;
		nodeInfo.nodeCount = 1;
		nodeInfo.cpu = required.requiredCPU;
		nodeInfo.memory = required.requiredMEM;
		nodeInfo.disk = required.requiredDisk;
		nodeInfo.ip = setting.ip;
		nodeInfo.userName = taskInfo.userName;
		nodeInfo.password = setting.password;
		nodeInfo.description = StringUtils.isNotBlank(taskInfo.description) ? taskInfo.description
				: templateInfo.relatedInfo.description;
		nodeInfo.physicalMachineName = setting.physicalMachineName;
		nodeInfo.operatingSystem = operatingSystem;
		nodeInfo.nodeSource = NodeSource.CREATED;
		nodeInfo.nodeStatus = NodeStatus.CREATING;
		nodeInfo.hireDays = taskInfo.hireDays;
		nodeInfo.createTime = now;
		nodeInfo.updateTime = now;
		nodeInfo.thresholdEntity = new ThresholdEntity();
		nodeInfo.productInfos = new ArrayList<ProductInfo>();
		// One product per app with a port; on Docker a numeric port is replaced by its mapped host
		// port before the address is built.
		for (AppServiceInfo app : getApps(templateInfo)) {
			if (StringUtils.isBlank(app.port)) {
				continue;
			}
			String port = StringUtils.trim(app.port);
			if (docker && NumberUtils.isDigits(port)) {
				Integer mapped = setting.portMapping.get(String.valueOf(Integer.parseInt(port)));
				if (mapped != null) {
					port = String.valueOf(mapped);
				}
			}
			// The address embeds setting.ip, and applyIp later rewrites the host part once the
			// real IP is known.
			String address = Tool.getVMAddress(app.protocol, port, setting.ip, app.contextPath, taskInfo.resourceType);
			nodeInfo.productInfos.add(new ProductInfo(address, ProductStatus.CREATING, app.name));
		}
		return nodeInfo;
	}

	private AppServiceInfo[] getApps(TemplateInfo templateInfo) {
		if (templateInfo.relatedInfo.apps == null) {
			return new AppServiceInfo[0];
		}
		return templateInfo.relatedInfo.apps;
	}

	private String buildNodeName(int taskIndex, int count) {
		String name = taskInfo.nodeName;
		// A blank node name falls back to the lowercase resource type.
		if (StringUtils.isBlank(name)) {
			name = taskInfo.resourceType.toLowerCase(Locale.ENGLISH);
		}
		if (cluster) {
			// For base name "gis" with 3 nodes: a cluster gives gis, gis-1, gis-2; otherwise
			// gis-1, gis-2, gis-3; a single node is just gis.
			return taskIndex == 0 ? name : name + "-" + taskIndex;
		}
		return count == 1 ? name : name + "-" + (taskIndex + 1);
	}

	/**
	 * 虚拟机（容器）名，同时作为主机名。Docker 平台按名称中的 iserver 查找并删除 SERVER 节点附带的 FTP 容器，
	 * 因此只有 SERVER 节点以 iserver 开头。
	 */
	private String buildVmName(String suffix, int taskIndex, int count) {
		String prefix;
		if ("SERVER".equals(taskInfo.resourceType)) {
			prefix = "iserver";
		} else if ("PORTAL".equals(taskInfo.resourceType)) {
			prefix = "iportal";
		} else {
			// Other types are lowercased with non-alphanumerics removed, so MAP_TILE becomes
			// "maptile", and a name left empty becomes "node".
			prefix = StringUtils.defaultIfBlank(
					taskInfo.resourceType.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", ""), "node");
		}
		String name = prefix + "-" + suffix;
		// For example, SERVER with suffix "lfls" and 2 nodes gives iserver-lfls-1 and
		// iserver-lfls-2.
		return count == 1 ? name : name + "-" + (taskIndex + 1);
	}

	private void applyIp(NodeInfo nodeInfo, String ip) {
		// Only the first "://" followed by the old IP in each address is replaced; if that text is
		// absent, the address is left unchanged.
		String oldHost = "://" + nodeInfo.ip;
		nodeInfo.ip = ip;
		if (nodeInfo.productInfos != null) {
			for (ProductInfo productInfo : nodeInfo.productInfos) {
				productInfo.address = StringUtils.replaceOnce(productInfo.address, oldHost, "://" + ip);
			}
		}
		nodeInfo.updateTime = System.currentTimeMillis();
		// The new IP and addresses are persisted immediately so later steps and other readers see
		// them.
		node.updateNodeInfo(nodeInfo);
	}

	private boolean isReachable(NodeInfo nodeInfo, boolean isWindows) {
		try {
			// ICMP reachability is tried first; lookup or IO errors fall through to the port
			// checks.
			if (InetAddress.getByName(nodeInfo.ip).isReachable(CONNECT_TIMEOUT)) {
				return true;
			}
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
		// Windows nodes also count as reachable when RDP accepts a connection.
		if (isWindows && isPortOpen(nodeInfo.ip, RDP_PORT)) {
			return true;
		}
		if (nodeInfo.productInfos != null) {
			// Otherwise the node counts as reachable if any product's numeric port accepts a TCP
			// connection.
			for (ProductInfo productInfo : nodeInfo.productInfos) {
				String port = IPUtil.getPort(productInfo.address);
				if (NumberUtils.isDigits(port) && isPortOpen(nodeInfo.ip, Integer.parseInt(port))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isPortOpen(String ip, int port) {
		// The socket is closed by try-with-resources whether or not the connect succeeds.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** progress 为 null 时不修改进度 */
	private void setAllStepStatus(TransactionStep.StepStatus status, Float progress) {
		// Applies to every step content ID in every step set, not only those of created nodes.
		for (String[] stepContentIds : transactionIds.stepContentIds) {
			for (String id : stepContentIds) {
				transactionContext.stepStatus(id, status);
				if (progress != null) {
					transactionContext.progress(id, progress);
				}
			}
		}
	}

	private static String generatePassword() {
		// Twelve characters, letters and digits only, drawn from SecureRandom.
		return RandomStringUtils.random(PASSWORD_LENGTH, 0, 0, true, true, null, new SecureRandom());
	}

	private static String quote(String value) {
		// Wraps the value in single quotes for the shell and turns each embedded quote into '\'' ;
		// for example, it's becomes 'it'\''s'.
		return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
	}
}
