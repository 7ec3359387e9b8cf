/*
 * Validates and queues node and cluster creation. Each create call first checks that the resource
 * type's template exists and is linked to a VM template the virtualization layer still lists.
 * Outside Docker, it also checks that the network can supply one IP per node. It then describes
 * the transaction as ordered steps, each sized to the node count, and builds a serializable task
 * object chosen by resource type. For server and portal nodes it also inserts one monitoring app
 * record per node. The task and steps go to the task executor, and the response carries the
 * transaction id plus the comma-joined app record ids.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Lists;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.TypedPreconditions;
import com.torrerio.icloud.api.Network;
import com.torrerio.icloud.api.RuntimeBeanConfigurator;
import com.torrerio.icloud.api.TaskExecutor;
import com.torrerio.icloud.api.Template;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.OperatingSystem;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.PlatformType;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskResponse;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionSetting;
import com.torrerio.icloud.commontypes.TransactionStepSetting;
import com.torrerio.icloud.components.VirtualizationComponent;
import com.torrerio.icloud.constants.RuntimeBeanId;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.components.TaskAssembler;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultTaskAssembler implements TaskAssembler {

	/**
	 * Static and shared by all instances; the preconditions helper below reports failures using
	 * messages from the same resource bundle.
	 */
	private static MessageConveyor<ComponentsImplResource> componentsMessages = new MessageConveyor<ComponentsImplResource>(
			ComponentsImplResource.class);
	private static TypedPreconditions<ComponentsImplResource> preconditions = new TypedPreconditions<ComponentsImplResource>(
			componentsMessages);
	private Virtualization virtualization;
	private Template template;
	private Network network;
	private TaskExecutor taskExecutor;
	private VirtualizationComponent virtualizationComponent;
	/**
	 * Filled lazily by resolvePlatformType and never reset, so a change of platform is not seen
	 * after the first lookup.
	 */
	private PlatformType platformType;
	private String nginxExecDir;
	private String nginxConfigDir;
	private ServiceComponent serviceComponent;

	/**
	 * Starts as the NULL configurator, so create calls still get a task object when no
	 * configurator has been set.
	 */
	private RuntimeBeanConfigurator runtimeBeanConfigurator = RuntimeBeanConfigurator.NULL;

	public void setRuntimeBeanConfigurator(RuntimeBeanConfigurator value) {
		this.runtimeBeanConfigurator = value;
	}

	public Virtualization getVirtualization() {
		return virtualization;
	}

	public void setVirtualization(Virtualization virtualization) {
		this.virtualization = virtualization;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public void setVirtualizationComponent(VirtualizationComponent virtualizationComponent) {
		this.virtualizationComponent = virtualizationComponent;
	}

	public void setServiceComponent(ServiceComponent serviceComponent) {
		this.serviceComponent = serviceComponent;
	}

	/**
	 * Asks the virtualization component only on the first call and returns the cached value
	 * afterwards; the virtualization component must therefore be set before the first create call.
	 */
	private PlatformType resolvePlatformType() {
		if (platformType == null) {
			platformType = virtualizationComponent.getPlatformType();
		}
		return platformType;
	}

	/**
	 * The template check and the IP check run before anything else, so a missing template or a
	 * shortage of IPs stops the call before any app record is inserted or transaction created.
	 */
	@Override
	public TaskResponse<CommonResponse> createNode(TaskInfo taskInfo, String baseUrl) {
		// check template
		TemplateInfo templateInfo = loadTemplateInfo(taskInfo);

		// no available IPs and not docker platform
		checkAvailableIPs(taskInfo);

		// The three steps below each get taskCount = nodeCount, one task per node; their order
		// here is the step order of the transaction.
		TransactionSetting transactionSetting = new TransactionSetting();
		transactionSetting.description = buildDescription(taskInfo);

		TransactionStepSetting createVMStep = new TransactionStepSetting();
		createVMStep.description = new LocaleMessage(ComponentsImplResource.CREATE_VM);
		createVMStep.taskCount = taskInfo.nodeCount;

		TransactionStepSetting getIPStep = new TransactionStepSetting();
		getIPStep.description = new LocaleMessage(ComponentsImplResource.CHECK_IP);
		getIPStep.taskCount = taskInfo.nodeCount;

		TransactionStepSetting configurationStep = new TransactionStepSetting();
		configurationStep.description = new LocaleMessage(ComponentsImplResource.SET_ADDITIONAL_INFO);
		configurationStep.taskCount = taskInfo.nodeCount;

		transactionSetting.stepSettings = new TransactionStepSetting[] { createVMStep, getIPStep, configurationStep };

		// appInfoIds stays null for every type except SERVER and PORTAL, which makes the
		// response's resultId null for those other types.
		Serializable task = null;
		String[] appInfoIds = null;
		// The comparisons are case-sensitive and need a non-null resourceType; any value that
		// matches none of the four names falls through to the general node task.
		if (taskInfo.resourceType.equals("SERVER")) {
			appInfoIds = doAddAppInfo(taskInfo, templateInfo.relatedInfo.operatingSystem);
			CreateServerTask createServer = new CreateServerTask(taskInfo, appInfoIds, baseUrl);
			// For SERVER, app records are inserted before the transaction exists, so their ids can
			// be handed to the task and returned to the caller.
			task = (Serializable) this.runtimeBeanConfigurator.configure(RuntimeBeanId.CREATE_SERVER_TASK, createServer);
		} else if (taskInfo.resourceType.equals("DESKTOP")) {
			CreateDesktopTask createDesktop = new CreateDesktopTask(taskInfo, null);
			task = (Serializable) this.runtimeBeanConfigurator.configure(RuntimeBeanId.CREATE_DESKTOP_TASK,
					createDesktop);
		} else if (taskInfo.resourceType.equals("PORTAL")) {
			appInfoIds = doAddAppInfo(taskInfo, templateInfo.relatedInfo.operatingSystem);
			CreatePortalTask createPortal = new CreatePortalTask(taskInfo, appInfoIds, baseUrl);
			// The portal task is configured under a literal bean id rather than a RuntimeBeanId
			// constant.
			task = (Serializable) this.runtimeBeanConfigurator.configure("rt_createPortalTask", createPortal);
		} else if (taskInfo.resourceType.equals("NGINX")) {
			// The Nginx task skips the runtime configurator and gets its exec and config
			// directories directly from this assembler's setters.
			CreateNginxTask createNginxTask = new CreateNginxTask(taskInfo, null);
			createNginxTask.setExecDir(nginxExecDir);
			createNginxTask.setConfigDir(nginxConfigDir);
			task = createNginxTask;
		} else {
			task = new CreateGeneralNodeTask(taskInfo, null);
		}

		// The task executor receives the step layout and the task object together and returns the
		// ids used to track the transaction.
		TransactionIDs transactionIDs = taskExecutor.createTransaction(transactionSetting, task);
		return buildResponse(transactionIDs, appInfoIds);
	}

	/**
	 * Uses four steps instead of three: the first three run once per node, and a final cluster
	 * configuration step runs once (taskCount = 1). The template info is only validated here; its
	 * value is not used.
	 */
	@Override
	public TaskResponse<CommonResponse> createCluster(TaskInfo taskInfo) {
		loadTemplateInfo(taskInfo);

		// no available IPs and not docker platform
		checkAvailableIPs(taskInfo);

		// Same suffix rule as buildDescription: a blank node name gives "", and a name like "web"
		// gives ":web".
		String nodeName = "";
		if (StringUtils.isNotBlank(taskInfo.nodeName)) {
			nodeName = ":" + taskInfo.nodeName;
		}
		TransactionSetting transactionSetting = new TransactionSetting();
		transactionSetting.description = new LocaleMessage(ComponentsImplResource.CREATE_CLUSTER_WITH_NUMBER,
				taskInfo.nodeCount, nodeName);

		TransactionStepSetting createVMStep = new TransactionStepSetting();
		createVMStep.description = new LocaleMessage(ComponentsImplResource.CREATE_VM);
		createVMStep.taskCount = taskInfo.nodeCount;

		TransactionStepSetting getIPStep = new TransactionStepSetting();
		getIPStep.description = new LocaleMessage(ComponentsImplResource.CHECK_IP);
		getIPStep.taskCount = taskInfo.nodeCount;

		TransactionStepSetting setInfoStep = new TransactionStepSetting();
		setInfoStep.description = new LocaleMessage(ComponentsImplResource.SET_ADDITIONAL_INFO);
		setInfoStep.taskCount = taskInfo.nodeCount;

		TransactionStepSetting configureStep = new TransactionStepSetting();
		configureStep.description = new LocaleMessage(ComponentsImplResource.CONFIGURE_CLUSTER);
		configureStep.taskCount = 1;

		transactionSetting.stepSettings = new TransactionStepSetting[] { createVMStep, getIPStep, setInfoStep,
				configureStep };
		// A cluster has no app records, so buildResponse is given null ids and resultId comes out
		// null.
		Serializable task = (Serializable) this.runtimeBeanConfigurator.configure(RuntimeBeanId.CREATE_CLUSTER_TASK,
				new CreateClusterTask(taskInfo, null));
		TransactionIDs transactionIDs = taskExecutor.createTransaction(transactionSetting, task);
		return buildResponse(transactionIDs, null);
	}

	/**
	 * Looks up the template by resource type and requires a non-null result with a non-blank
	 * related UUID. That UUID must then appear in the virtualization layer's template list.
	 */
	private TemplateInfo loadTemplateInfo(TaskInfo taskInfo) {
		TemplateInfo info = template.getTemplateInfo(taskInfo.resourceType);
		preconditions.checkNull(info, ComponentsImplResource.NO_FOUND_TEMPLATE, taskInfo.resourceType);
		preconditions.check(StringUtils.isNotBlank(info.relatedInfo.uuid), ComponentsImplResource.TEMPLATE_NO_RELATE,
				taskInfo.resourceType);
		// If the query returns no page or a page without a list, the existence check below is
		// skipped and the template is accepted.
		Page page = getVirtualization().queryTemplates(null);

		if (page != null && page.getList() != null) {
			preconditions.check(containsTemplateUuid(info.relatedInfo.uuid, page.getList()),
					ComponentsImplResource.TEMPLATE_NOT_EXIST, info.relatedInfo.templateName);
		}
		return info;
	}

	/**
	 * Linear scan that returns true on the first entry whose related UUID equals the given one;
	 * StringUtils.equals treats two nulls as equal.
	 */
	private boolean containsTemplateUuid(String uuid, List<TemplateInfo> details) {
		for (int i = 0; i < details.size(); i++) {
			if (StringUtils.equals(uuid, details.get(i).relatedInfo.uuid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Docker needs no IPs, so that platform returns at once. On other platforms the network must
	 * return exactly nodeCount IPs; for 3 nodes, a list of 2 fails the check, as does null.
	 */
	private void checkAvailableIPs(TaskInfo taskInfo) {
		if (resolvePlatformType().equals(PlatformType.DOCKER)) {
			return;
		}

		List<?> assignableIPs = this.network.getAvailableIPs(taskInfo.nodeCount);
		preconditions.check(assignableIPs != null && assignableIPs.size() == taskInfo.nodeCount,
				ComponentsImplResource.NO_AVAILABLE_IP);
	}

	/**
	 * Always reports success; failures surface earlier as precondition errors rather than through
	 * this response.
	 */
	private TaskResponse<CommonResponse> buildResponse(TransactionIDs transactionIDs, String[] appInfoIds) {
		TaskResponse<CommonResponse> response = new TaskResponse<CommonResponse>();
		CommonResponse commonResponse = new CommonResponse();
		commonResponse.setSuccess(true);
		response.taskId = transactionIDs.transactionID;
		// StringUtils.join gives null for a null array, so ids ["a","b"] become "a,b" while a null
		// array leaves resultId null.
		response.resultId = StringUtils.join(appInfoIds, ",");
		response.setResponse(commonResponse);
		return response;
	}

	/**
	 * Chooses the message key by resource type, passing the node count and the ":name" suffix.
	 * With 3 nodes named "web" of type SERVER, the arguments are 3 and ":web".
	 */
	private LocaleMessage<?> buildDescription(TaskInfo taskInfo) {
		String nodeName = "";
		if (StringUtils.isNotBlank(taskInfo.nodeName)) {
			nodeName = ":" + taskInfo.nodeName;
		}
		if ("SERVER".equals(taskInfo.resourceType)) {
			return new LocaleMessage(ComponentsImplResource.CREATE_SEVER_WITH_NUMBER, taskInfo.nodeCount,
					nodeName);
		} else if ("PORTAL".equals(taskInfo.resourceType)) {
			return new LocaleMessage(ComponentsImplResource.CREATE_PORTAL_WITH_NUMBER, taskInfo.nodeCount,
					nodeName);
		} else if ("DESKTOP".equals(taskInfo.resourceType)) {
			return new LocaleMessage(ComponentsImplResource.CREATE_DESKTOP_WITH_NUMBER, taskInfo.nodeCount,
					nodeName);
		} else if ("NGINX".equals(taskInfo.resourceType)) {
			return new LocaleMessage(ComponentsImplResource.CREATE_NGINX_WITH_NUMBER, taskInfo.nodeCount,
					nodeName);
		} else {
			// Unknown types reuse the VM message and prefix the suffix with the type itself, so
			// type "DB" with name "web" gives "DB:web".
			return new LocaleMessage(ComponentsImplResource.CREATE_VM_WITH_NUMBER, taskInfo.nodeCount,
					taskInfo.resourceType + nodeName);
		}
	}

	/**
	 * Inserts one creating-app record per node, each with the same name, type and system, and
	 * returns the result ids in insertion order. Zero nodes yield an empty array.
	 */
	protected String[] doAddAppInfo(TaskInfo taskInfo, OperatingSystem operatingSystem) {
		try {
			List<String> resultIds = Lists.newArrayList();
			for (int i = 0; i < taskInfo.nodeCount; i++) {
				AppMonitoringInfo appInfo = new AppMonitoringInfo();
				appInfo.name = taskInfo.nodeName;
				appInfo.type = toAppType(taskInfo.resourceType);
				// The system field is the operating system enum constant's name in lower case.
				appInfo.system = operatingSystem.name().toLowerCase();
				resultIds.add(serviceComponent.insertCreatingApp(appInfo, taskInfo.userName).resultId);
			}
			return resultIds.toArray(new String[resultIds.size()]);
		} catch (IOException e) {
			// An IOException from any insert discards the ids gathered so far and returns null,
			// which the caller passes on unchanged.
			return null;
		}
	}

	/**
	 * Case-insensitive; PORTAL maps to "iPortal" and every other type, SERVER included, maps to
	 * "iServer".
	 */
	private String toAppType(String resourceType) {
		if (StringUtils.equalsIgnoreCase("PORTAL", resourceType)) {
			return "iPortal";
		}
		return "iServer";
	}

	public void setNginxConfigDir(String nginxConfigDir) {
		this.nginxConfigDir = nginxConfigDir;
	}

	public void setNginxExecDir(String nginxExecDir) {
		this.nginxExecDir = nginxExecDir;
	}

}
