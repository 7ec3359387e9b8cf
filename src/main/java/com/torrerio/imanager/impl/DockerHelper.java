/*
 * Manages a Docker host through its remote API, treating each container as a VM and each image tag
 * as a template. Setters inject the config, command-exec factory, Jersey client and FTP image, and
 * login or updateDockerConfig then builds three clients. `client` runs lifecycle and file-copy
 * commands, `queryClient` runs reads, and `statsClient` streams statistics. createVM can add a
 * companion FTP container and a shared volume, then pins CPUs from per-core usage counts read
 * through raw container JSON. queryTask tracks creation across repeated polls in `runningTasks`,
 * and StatsCallback instances cached in DockerPerformanceManager supply live metrics.
 */
package com.torrerio.imanager.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.CreateVolumeCmd;
import com.github.dockerjava.api.command.CreateVolumeResponse;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.UpdateContainerCmd;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.Info;
import com.github.dockerjava.api.model.NetworkSettings;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.api.model.Statistics;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.async.ResultCallbackTemplate;
import com.github.dockerjava.jaxrs.DockerCmdExecFactoryImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.common.base.Conditions;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.commontypes.AlarmInfo;
import com.torrerio.icloud.commontypes.AppServiceInfo;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.ContainerNodeInfo;
import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.DockerConfig;
import com.torrerio.icloud.commontypes.HistoricalPerformanceInfo;
import com.torrerio.icloud.commontypes.HostInfo;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.LocaleMessageFactory;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NodeStatus;
import com.torrerio.icloud.commontypes.QueryAlarmsRequest;
import com.torrerio.icloud.commontypes.QueryVMsRequest;
import com.torrerio.icloud.commontypes.RealTimePerformanceInfo;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.ResourceUsage;
import com.torrerio.icloud.commontypes.ResourceUsageType;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskStatus;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.TemplateRelatedInfo;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.commontypes.VMSetting;
import com.torrerio.icloud.commontypes.VirtualTaskInfo;
import com.torrerio.icloud.commontypes.VirtualizationResponse;
import com.torrerio.icloud.impl.resource.DockerResource;
import com.torrerio.icloud.impl.utils.ContainerStateUtil;
import com.torrerio.imanager.commontypes.NodeInfoForiMgr;
import com.torrerio.imanager.commontypes.VMSettingForiMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.JerseyClient;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * Instances share the static `loggedIn` flag, so a login on one helper changes what getState
 * reports on every other.
 */
public class DockerHelper {

	static {
		resourceMessages = new MessageConveyor<>(DockerResource.class);
		loggerFactory = new LocLoggerFactory(DockerHelper.resourceMessages);
		logger = DockerHelper.loggerFactory.getLocLogger(DockerHelper.class);
	}

	/**
	 * This image is used only for the companion FTP container that createVM builds for SERVER
	 * templates.
	 */
	public void setFtpImage(String ftpImage) {
		this.ftpImage = ftpImage;
	}

	/**
	 * The config must be set before login. getDefaultPhyHostName, queryHosts and
	 * requestContainerJson read the server IP and port from it.
	 */
	public void setDockerConfig(DockerConfig dockerConfig) {
		this.config = dockerConfig;
	}

	/**
	 * All three clients share this factory, and initClients resets its connection limits each time
	 * it runs.
	 */
	public void setDockerCmdExecFactory(DockerCmdExecFactoryImpl dockerCmdExecFactory) {
		this.cmdExecFactory = dockerCmdExecFactory;
	}

	/**
	 * This client sends the raw `/containers/{id}/json` requests that fetchNodeInfo parses.
	 */
	public void setJerseyClient(JerseyClient jerseyClient) {
		this.jerseyClient = jerseyClient;
	}

	/**
	 * 物理主机的名称,使用IP.
	 * 
	 * @return
	 */
	public String getDefaultPhyHostName() {
		return this.config.getServerIP();
	}

	/**
	 * The new config is tried first. Only after it connects is the flag set and its IP, port and
	 * protocol copied into the stored config. On failure the old clients, config and flag stay as
	 * they were. The API version and connection limits are used to build the clients but are not
	 * copied.
	 */
	public boolean updateDockerConfig(DockerConfig config) {
		if (initClients(config)) {
			loggedIn.set(true);
			applyConfig(config);
			return true;
		}
		return false;
	}

	/**
	 * The flag is overwritten with the result, so a failed login also clears an earlier success.
	 */
	public boolean login() {
		loggedIn.set(initClients(config));
		return loggedIn.get();
	}

	/**
	 * 查询模板列表
	 * 
	 * @return
	 */
	public List<TemplateInfo> queryTemplates() {
		List<TemplateInfo> templates = new ArrayList<>();
		try {
			List<Image> images = queryClient.listImagesCmd().exec();
			for (Image image : images) {
				String[] tags = image.getRepoTags();
				if (ArrayUtils.isEmpty(tags)) {
					continue;
				}
				for (String tag : tags) {
					if (StringUtils.isBlank(tag) || StringUtils.contains(tag.toLowerCase(), "<none>")) {
						continue;
					}
					TemplateInfo template = new TemplateInfo();
					template.relatedInfo = new TemplateRelatedInfo();
					template.relatedInfo.uuid = tag;
					template.relatedInfo.templateName = tag;
					templates.add(template);
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return templates;
	}

	/**
	 * 创建虚拟机
	 * 
	 * @param template
	 * @param setting
	 * @param resourceRequired
	 * @return
	 */
	public CreateVMResponse createVM(TemplateInfo template, VMSetting setting, ResourceRequired resourceRequired) {
		// On success the result holds the container id as both task and VM uuid. queryTask later
		// relies on this when it inspects the task uuid as a container.
		CreateVMResponse response = new CreateVMResponse();
		response.setUpdatePassword(false);
		String image = template.relatedInfo.uuid;
		// requiredMEM counts GiB. For example, 2 gives 2 × 1073741824 = 2147483648 bytes.
		long memory = resourceRequired.requiredMEM * GIGABYTE;

		//服务器类型需额外创建ftp容器
		Bind ftpOri = null;
		// The type name match ignores case. The same test is repeated below to decide whether the
		// volume is mounted into the main container.
		if (template.typeInfo.name.equalsIgnoreCase("SERVER")) {

			try (CreateVolumeCmd ftpCreateVolumeCmd = this.client.createVolumeCmd();
				 CreateContainerCmd ftpCreateContainerCmd = this.client.createContainerCmd(this.ftpImage)) {
				// The volume is named after the VM, and the FTP and main containers mount it at
				// different paths.
				final CreateVolumeResponse ftpResponse = ftpCreateVolumeCmd.withName(setting.vmName).withDriver("local").exec();
				// The main container sees the volume at the ftpPath of a fresh NodeInfoForiMgr, so
				// files uploaded over FTP appear there.
				ftpOri = new Bind(ftpResponse.getName(),new Volume(new NodeInfoForiMgr().ftpPath));

				// The FTP container mounts the same volume at its upload directory.
				Bind ftp = new Bind(ftpResponse.getName(), new Volume("/home/ftpusers/upload"));
				List<ExposedPort> ftpPortExposed = Lists.newArrayList();
				List<PortBinding> ftpPortBinding = Lists.newArrayList();
				//先添加21端口
				ExposedPort exposedPort = ExposedPort.tcp(21);
				// Port 21 gets a host port from CreateNodeTask.randomPort(), while the passive
				// ports below are bound with host port 0.
				PortBinding portBinding1 = new PortBinding(Ports.Binding.bindPort(CreateNodeTask.randomPort()), exposedPort);
				ftpPortExposed.add(exposedPort);
				ftpPortBinding.add(portBinding1);
				//暴露30000-30018
				for (int ftpPort = 30000; ftpPort < 30019; ftpPort++) {
					exposedPort = ExposedPort.tcp(ftpPort);
					portBinding1 = new PortBinding(Ports.Binding.bindPort(0), exposedPort);
					ftpPortExposed.add(exposedPort);
					ftpPortBinding.add(portBinding1);
				}

				ftpCreateContainerCmd.withName(setting.vmName + "-ftp")
									 .withExposedPorts(ftpPortExposed)
									 .withPortBindings(ftpPortBinding)
									 .withBinds(ftp);
				//传入ftp容器相应的参数
				List<String> ftpEnv= Lists.newArrayList();
				// The class must match exactly. Credentials are passed only when both username and
				// password are non-blank, but PUBLICHOST is added whenever the setting is a
				// VMSettingForiMgr.
				if (VMSettingForiMgr.class == setting.getClass()) {
					VMSettingForiMgr vmSettingForiMgr = JSON.parseObject(JSON.toJSONString(setting), VMSettingForiMgr.class);
					if (StringUtils.isNotBlank(vmSettingForiMgr.ftpUsername)&& StringUtils.isNotBlank(vmSettingForiMgr.ftpPassword)) {
						ftpEnv.add("USER_NAME=" + vmSettingForiMgr.ftpUsername);
						ftpEnv.add("USER_PWD=" + vmSettingForiMgr.ftpPassword);
					}
					ftpEnv.add("PUBLICHOST=" + vmSettingForiMgr.physicalMachineName);
				}
				ftpCreateContainerCmd.withEnv(ftpEnv);
				CreateContainerResponse ftpResponse1 =ftpCreateContainerCmd.exec();
				// The result of startVM is ignored, so a failed FTP start does not stop creation
				// of the main container.
				startVM(ftpResponse1.getId());

			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				response.setErrorDes(e.getMessage());
				return response;
			}
		}
		// A swap value of -1 goes with the memory limit. The restart policy is always-restart, and
		// the container joins the bridge network.
		try (CreateContainerCmd cmd = client.createContainerCmd(image).withName(setting.vmName)
				.withMemory(memory).withMemorySwap(-1L).withRestartPolicy(RestartPolicy.alwaysRestart())
				.withNetworkMode("bridge")) {
			//ftp 映射
			if (template.typeInfo.name.equalsIgnoreCase("SERVER")) {
				// ftpOri is non-null here because the SERVER branch returns early on any failure
				// before assigning it.
				cmd.withBinds(ftpOri);
			}
			// Each app port is published on the host port that portMapping holds under the port's
			// decimal string. For example, app port 8080 with {"8080": 18080} binds host 18080 to
			// container 8080.
			int ports[] = getAppPorts(template);
			List<ExposedPort> exposedPorts = Lists.newArrayList();
			List<PortBinding> portBindings = Lists.newArrayList();
			for (int i = 0; i < ports.length; i++) {
				ExposedPort exposedPort = new ExposedPort(ports[i]);
				Ports.Binding binding = Ports.Binding.bindPort(setting.portMapping.get(String.valueOf(ports[i])));
				PortBinding b1 = new PortBinding(binding, exposedPort);
				exposedPorts.add(exposedPort);
				portBindings.add(b1);
			}
			cmd.withExposedPorts(exposedPorts).withPortBindings(portBindings);
			if (CollectionUtils.isNotEmpty(setting.dockerContainerEnvs)) {
				cmd.withEnv(setting.dockerContainerEnvs);
			}
			// Without a non-blank id the response stays unsuccessful and has no error text.
			CreateContainerResponse createResponse = cmd.exec();
			if (createResponse != null && StringUtils.isNotBlank(createResponse.getId())) {
				String uuid = createResponse.getId();
				// When the node JSON has no "Node" section, queryNodeInfo falls back to the host
				// CPU count with no IP, so the server IP is used instead.
				ContainerNodeInfo nodeInfo = queryNodeInfo(uuid);
				setting.ip = nodeInfo.getIp();
				if (StringUtils.isBlank(setting.ip)) {
					// IP为空时使用服务器IP
					setting.ip = this.config.getServerIP();
				}

				// CPU pinning and shares are applied with a separate update command after
				// creation, using the node's CPU count.
				updateCpus(this.client.updateContainerCmd(uuid), nodeInfo, resourceRequired.requiredCPU);

				VirtualTaskInfo taskInfo = new VirtualTaskInfo();
				taskInfo.taskUUID = uuid;
				taskInfo.vmUUID = uuid;
				response.setResult(taskInfo);
				response.setSuccess(true);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			response.setErrorDes(e.getMessage());
		}
		return response;
	}

	/**
	 * 调整虚拟机的CPU与内存
	 * 
	 * @param vmUUID
	 * @param resourceRequired
	 */
	public void resizeVM(String vmUUID, ResourceRequired resourceRequired) {
		// Memory and CPU changes go in one update command. Unlike most methods here, any exception
		// reaches the caller.
		updateCpus(this.client.updateContainerCmd(vmUUID).withMemory(resourceRequired.requiredMEM * GIGABYTE)
				.withMemorySwap(-1L), queryNodeInfo(vmUUID), resourceRequired.requiredCPU);
	}

	/**
	 * A cpuset is applied only when the node's CPU count is known (above 0). Shares are added only
	 * when the request is at least the available count. For example, on 4 CPUs a request for 4
	 * gives cpuset "0,1,2,3" and shares 4000. A request for 2 gives the two least-pinned cores and
	 * no shares.
	 */
	private void updateCpus(UpdateContainerCmd updateCmd, ContainerNodeInfo nodeInfo, int requiredCPU) {
		if (nodeInfo.getCpus() > 0) {
			updateCmd.withCpusetCpus(buildCpuSet(nodeInfo, requiredCPU));
		}
		if (nodeInfo.getCpus() <= requiredCPU) {
			updateCmd.withCpuShares(requiredCPU * CPU_SHARES_FACTOR);
		}
		updateCmd.exec();
	}

	/**
	 * 启动虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VirtualizationResponse<VirtualTaskInfo> startVM(String vmUUID) {
		// startVM, stopVM, pauseVM, resumeVM and rebootVM share one pattern. Any exception is
		// logged at debug level and turned into an unsuccessful response, and both outcomes carry
		// the vmUUID with an empty task uuid.
		try {
			this.client.startContainerCmd(vmUUID).exec();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return getVirtulizationResponse(false, vmUUID);
		}
		return getVirtulizationResponse(true, vmUUID);
	}

	/**
	 * 关机虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VirtualizationResponse<VirtualTaskInfo> stopVM(String vmUUID) {
		try {
			this.client.stopContainerCmd(vmUUID).exec();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return getVirtulizationResponse(false, vmUUID);
		}
		return getVirtulizationResponse(true, vmUUID);
	}

	/**
	 * 暂停虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VirtualizationResponse<VirtualTaskInfo> pauseVM(String vmUUID) {
		try {
			this.client.pauseContainerCmd(vmUUID).exec();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return getVirtulizationResponse(false, vmUUID);
		}
		return getVirtulizationResponse(true, vmUUID);
	}

	/**
	 * 恢复虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VirtualizationResponse<VirtualTaskInfo> resumeVM(String vmUUID) {
		try {
			this.client.unpauseContainerCmd(vmUUID).exec();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return getVirtulizationResponse(false, vmUUID);
		}
		return getVirtulizationResponse(true, vmUUID);
	}

	/**
	 * 重启虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VirtualizationResponse<VirtualTaskInfo> rebootVM(String vmUUID) {
		try {
			this.client.restartContainerCmd(vmUUID).exec();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return getVirtulizationResponse(false, vmUUID);
		}
		return getVirtulizationResponse(true, vmUUID);
	}

	/**
	 * 删除虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VirtualizationResponse<VirtualTaskInfo> deleteVM(String vmUUID) {
		// The FTP companion is looked up only when the main container's first name contains
		// "iserver". Names are compared with their leading slash, so main "/iserverA" matches
		// "/iserverA-ftp", the name createVM gives the companion. The companion and its volumes
		// are removed first, then the main container.
		VirtualizationResponse<VirtualTaskInfo> response = new VirtualizationResponse<>();
		try {
			List<Container> containers = this.client.listContainersCmd().withShowAll(true).exec();
			String mainContainerName = null;
			for (Container container : containers) {
				if (container.getId().equalsIgnoreCase(vmUUID)) {
					mainContainerName = container.getNames()[0];
				}
			}
			if (mainContainerName != null && mainContainerName.contains("iserver")) {
				String ftpContainerId = null;
				for (Container container : containers) {
					if (container.getNames()[0].equalsIgnoreCase(mainContainerName + "-ftp")) {
						ftpContainerId = container.getId();
					}
				}
				//删除ftp 容器
				if (ftpContainerId != null) {
					this.client.removeContainerCmd(ftpContainerId).withForce(true).withRemoveVolumes(true).exec();
				}
			}
			//删除iserver 容器
			this.client.removeContainerCmd(vmUUID).withForce(true).withRemoveVolumes(true).exec();
			response.setSuccess(true);
			VirtualTaskInfo vti = new VirtualTaskInfo();
			vti.vmUUID = vmUUID;
			vti.taskUUID = "";
			response.setResult(vti);
		} catch (NotFoundException e) {
			response.setSuccess(true);
			logger.debug(e.getMessage(), e);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			response.setErrorDes(e.getMessage());
		}
		return response;
	}

	/**
	 * 根据UUID查询虚拟机
	 * 
	 * @param vmUUID
	 * @return
	 */
	public VMInfo queryVM(String vmUUID) {
		try {
			// Returns null for a blank uuid or any inspect failure. The name loses its leading
			// slash.
			if (!StringUtils.isNotBlank(vmUUID))
				return null;
			InspectContainerCmd cmd = this.queryClient.inspectContainerCmd(vmUUID);
			InspectContainerResponse response = cmd.exec();
			VMInfo vm = new VMInfo();
			vm.ip = getContainerIp(response.getNetworkSettings());
			vm.status = ContainerStateUtil.valueOf(response.getState());
			vm.uuid = vmUUID;
			vm.name = stripLeadingSlash(response.getName());
			return vm;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 条件查询虚拟机
	 * 
	 * @param request
	 * @return
	 */
	public List<VMInfo> queryVMs(QueryVMsRequest request) {
		// Filters combine with AND, and a blank filter matches everything. IP is looked up only
		// when an IP filter is given, so vm.ip stays unset otherwise. Status is compared to the
		// enum name ignoring case. Name must equal one of the raw container names, which keep
		// their leading slash. vm.name joins all names with no separator.
		List<VMInfo> containers = new ArrayList<>();
		try {
			List<Container> containerList = this.queryClient.listContainersCmd().withShowAll(true).exec();
			for (Container cont : containerList) {
				if (request.getUuids() != null && !request.getUuids().isEmpty()
						&& !request.getUuids().contains(cont.getId()))
					continue;
				VMInfo vm = new VMInfo();
				vm.name = StringUtils.join(cont.getNames(), "");
				vm.status = ContainerStateUtil.getNodeStatus(cont.getStatus());
				vm.uuid = cont.getId();
				if (StringUtils.isNotBlank(request.getIp())) {
					vm.ip = getContainerIp(this.queryClient.inspectContainerCmd(cont.getId()).exec().getNetworkSettings());
				}
				if (((StringUtils.isBlank(request.getIp())) || (StringUtils.equals(request.getIp(), vm.ip)))
						&& (
						(StringUtils.isBlank(request.getStatus())) || (StringUtils.equalsIgnoreCase(request.getStatus(), vm.status.name())))
						&& ((StringUtils.isBlank(request.getName())) || (ArrayUtils.contains(cont.getNames(), request.getName())))) {
					containers.add(vm);
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return containers;
	}

	/**
	 * 查询VM的任务
	 * 
	 * @param taskUUID
	 * @return
	 */
	public TaskInfo queryTask(String taskUUID) {
		// Polling works across calls. The first call on an error-free container records it and
		// reports 40%/RUNNING. Later calls report 100%/SUCCESS. If the container is not running by
		// then, it is started, and the call waits on CPU samples before answering. All of this
		// happens while holding `lock`, so other queryTask calls block during the wait.
		TaskInfo task = new TaskInfo();
		try {
			if (!StringUtils.isNotBlank(taskUUID))
				return task;
			// 此处认为vmUUID=taskUUID
			InspectContainerCmd cmd = this.client.inspectContainerCmd(taskUUID);
			InspectContainerResponse response = cmd.exec();
			if (response == null) {
				task.progress = 0;
				task.error = "No exist!";
				return task;
			}  else if (StringUtils.isNotBlank(response.getState().getError())) {
				task.progress = 0;
				task.error = response.getState().getError();
				task.status = TaskStatus.FAILED;
			} else {
				synchronized (lock) {
					if (!runningTasks.contains(taskUUID)) {
						runningTasks.add(taskUUID);
						task.progress = 40;
						task.status = TaskStatus.RUNNING;
					} else {
						if (!NodeStatus.RUNNING.equals(ContainerStateUtil.valueOf(response.getState()))) {
							startVM(taskUUID);
                            // The wait ends on the fifth consecutive sample with CPU above 0 and
                            // below 90, when stableCount has reached 4 and `4 > 3` holds. Any
                            // other sample resets the count.
                            Conditions.until(new Conditions.CountCallable() {
                                int stableCount = 0;

                                @Override
                                public boolean call(int total, int count) {
                                    RealTimePerformanceInfo info = queryRealTimePerformance(new String[]{taskUUID}, MetricType.CPU);
                                    if (info.yValues[0] < CPU_THRESHOLD && info.yValues[0] > 0) {
                                        if (stableCount++ > STABLE_SAMPLE_LIMIT) {
                                            return true;
                                        }
                                    } else {
                                        stableCount = 0;
                                    }
                                    return false;
                                }

                            }, 30, 5);
                            // The uuid is removed only on this path. A container that was already
                            // running stays in runningTasks, so later polls go straight to
                            // SUCCESS.
                            runningTasks.remove(taskUUID);
						}
						task.progress = 100;
						task.status = TaskStatus.SUCCESS;
					}
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			task.progress = 0;
			task.error = e.getMessage();
			task.status = TaskStatus.FAILED;
		}
		return task;
	}

	/**
	 * 取消任务
	 * 
	 * @param vmUUID
	 * @return
	 */
	public CommonResponse cancelTask(String vmUUID) {
		// Nothing is stopped here. Success only means the container can still be inspected, and a
		// blank uuid returns the default response.
		CommonResponse response = new CommonResponse();
		try {
			if (!StringUtils.isNotBlank(vmUUID))
				return response;
			InspectContainerCmd cmd = this.client.inspectContainerCmd(vmUUID);
			InspectContainerResponse task = cmd.exec();
			if (task != null) {
				response.setSuccess(true);
			} else {
				logger.warn("No exist!");
				response.setSuccess(false);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			response.setSuccess(false);
			response.setErrorDes(e.getMessage());
		}
		return response;
	}

	/**
	 * 历史性能监测值
	 * 
	 * @param uuids
	 * @param metricType
	 * @param period
	 * @return
	 */
	public HistoricalPerformanceInfo queryHistoricalPerformance(String[] uuids, MetricType metricType, long period) {
		// Returns one single-point series of zeros per uuid. Neither metricType nor period is
		// read.
		HistoricalPerformanceInfo performanceInfo = new HistoricalPerformanceInfo();
		performanceInfo.xValues = new float[uuids.length][1];
		performanceInfo.yValues = new float[uuids.length][1];
		return performanceInfo;
	}

	/**
	 * 当下性能监测
	 * 
	 * @param uuids
	 * @param metricType
	 * @return
	 */
	public RealTimePerformanceInfo queryRealTimePerformance(String[] uuids, MetricType metricType) {
		// For each uuid, a cached StatsCallback is reused, or a new one sized by the container's
		// cpuset count is started on statsClient and registered. Locking on `this` keeps
		// initClients from swapping statsClient mid-call. StatsCallback.close does nothing, so
		// neither the try-with-resources nor the finally block ends the stream, and the cached
		// callback keeps updating. A failure on one uuid skips the rest, which stay 0.
		RealTimePerformanceInfo performanceInfo = new RealTimePerformanceInfo();
		performanceInfo.yValues = new double[uuids.length];
		try {
			for (int i = 0; i < uuids.length; i++) {
				String uuid = uuids[i];
				synchronized (this) {
					StatsCallback callback = null;
					try {
						if (DockerPerformanceManager.containsKey(uuid)) {
							callback = DockerPerformanceManager.getCallback(uuid);
							float result = callback.getValue(metricType);
							performanceInfo.yValues[i] = result;
						} else {
							List<Integer> cpuSet = getCpuSet(uuid);
							try (StatsCallback newCallback = new StatsCallback(cpuSet.size())) {
								this.statsClient.statsCmd(uuid).exec(newCallback);
								DockerPerformanceManager.addCallback(uuid, newCallback);
								float result = newCallback.getValue(metricType);
								performanceInfo.yValues[i] = result;
							}
						}
					} finally {
						if (null != callback) {
							callback.close();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return performanceInfo;
	}

	/**
	 * 查询告警
	 * 
	 * @param request
	 * @return
	 */
	public List<AlarmInfo> queryAlarms(QueryAlarmsRequest request) {
		// Alarms are not read from Docker, so this always returns an empty list.
		return Lists.newArrayList();
	}

	// --------------------------------------------------------
	/**
	 * 查询可用物理主机
	 *
	 * @param cloudUUID
	 * @return
	 */
	public List<HostInfo> queryHosts(String cloudUUID) {
		// Reports a single host whose uuid and name are both the configured server IP. cloudUUID
		// is not read.
		List<HostInfo> hosts = new ArrayList<>();
		HostInfo host = new HostInfo();
		host.uuid = this.config.getServerIP();
		host.name = this.config.getServerIP();
		hosts.add(host);
		return hosts;
	}

	/**
	 * 物理主机资源使用情况
	 *
	 * @param hostUUID
	 * @return
	 */
	public List<ResourceUsage> queryHostResourceUsage(String hostUUID) {
		// For each metric, total is used plus unused and last is the unused amount. For example, 8
		// cores with 3 pinned give total 8 and last 5. If either query returns nothing, an empty
		// list is returned. queryStatisticsInfos drops zero entries, so with no free capacity
		// `last` keeps its default.
		List<ResourceUsage> resourceUsages = new ArrayList<>();
		ResourceUsage memory = new ResourceUsage();
		memory.type = ResourceUsageType.Memory;

		ResourceUsage cpu = new ResourceUsage();
		cpu.type = ResourceUsageType.CPU;

		ResourceUsage instance = new ResourceUsage();
		instance.type = ResourceUsageType.Instance;
		try {
			List<StatisticsInfo> statisticsInfoList = queryStatisticsInfos(null, MetricType.CPU);
			if (statisticsInfoList.isEmpty()) {
				return resourceUsages;
			} else {
				cpu.total = 0;
				for (StatisticsInfo statisticsInfo : statisticsInfoList) {
					cpu.total += statisticsInfo.count;
					if ("UNUSED".equals(statisticsInfo.type)) {
						cpu.last = statisticsInfo.count;
					}
				}
			}
			statisticsInfoList = queryStatisticsInfos(null, MetricType.RAM);
			if (statisticsInfoList.isEmpty()) {
				return resourceUsages;
			} else {
				memory.total = 0;
				for (StatisticsInfo statisticsInfo : statisticsInfoList) {
					memory.total += statisticsInfo.count;
					if ("UNUSED".equals(statisticsInfo.type)) {
						memory.last = statisticsInfo.count;
					}
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		resourceUsages.add(cpu);
		resourceUsages.add(memory);
		return resourceUsages;
	}

	/**
	 * 统计主机CPU或内存的已用量与未用量
	 *
	 * @param taskFunction
	 *            未使用
	 * @param metricType
	 *            统计类型
	 * @return
	 */
	public List<StatisticsInfo> queryStatisticsInfos(String taskFunction, MetricType metricType) {
		// CPU counts the cores pinned by at least one container, across all containers, because
		// the ContainerNodeInfo has no IP filter. RAM sums the memory limits of all containers,
		// including stopped ones, in GiB. For example, with 16 GiB total and limits of 2 and 4,
		// used is 6 and unused is 10. Unused is rounded to one decimal, zero entries are dropped,
		// and unused comes first.
		List<StatisticsInfo> statisticsInfos = new ArrayList<>();
		StatisticsInfo used = new StatisticsInfo();
		used.count = 0;
		used.type = "USED";
		StatisticsInfo unused = new StatisticsInfo();
		unused.count = 0;
		unused.type = "UNUSED";
		try {
			Info info = this.queryClient.infoCmd().exec();
			if (MetricType.CPU.equals(metricType)) {
				int cpuCount = info.getNCPU();
				List<Map.Entry<Integer, Integer>> counts = Lists
						.newArrayList(countCpuUsage(new ContainerNodeInfo(cpuCount)).entrySet());
				used.count = 0;
				for (Map.Entry<Integer, Integer> cnt : counts) {
					if (cnt.getValue() > 0) {
						used.count++;
					}
				}
				unused.count = (float) (cpuCount - used.count);
			} else if (MetricType.RAM.equals(metricType)) {
				double memoryTotal = (double) info.getMemTotal();
				double memoryUsage = getTotalMemoryUsage();
				used.count = (float) (memoryUsage / GIGABYTE);
				unused.count = (float) ((memoryTotal - memoryUsage) / GIGABYTE);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		unused.count = (float) (Math.round(unused.count * 10.0) / 10.0);
		if (unused.count > 0) {
			statisticsInfos.add(unused);
		}
		if (used.count > 0) {
			statisticsInfos.add(used);
		}
		return statisticsInfos;
	}

	// --------------------------------------------------------

	/**
	 * 获取接口状态
	 * 
	 * @return
	 */
	public CommonResponse getState() {
		// Reflects only the shared login flag, with no round trip to the server.
		CommonResponse response = new CommonResponse();
		response.setSuccess(loggedIn.get());
		if (!response.getSuccess()) {
			response.setErrorDes(resourceMessages.format(DockerResource.LOGIN_FAILED_TIP));
		}
		return response;
	}

	/**
	 * Uses `client` directly, so connection errors reach the caller.
	 */
	public LocaleMessage<DockerResource> getAboutInfo() {
		String name = "docker";
		String os = "Linux";
		Info info = this.client.infoCmd().exec();
		if (info != null) {
			name += " " + info.getServerVersion();
			os = info.getOperatingSystem();
		}
		return LocaleMessageFactory.newMessage(DockerResource.ABOUT_INFO, name, os);
	}

	/**
	 * The archive comes back as a tar stream. The whole stream is decoded as UTF-8 and cut from
	 * the first "<?xml" to the last ">", so the path is expected to name a single XML file.
	 * Returns null on an IOException.
	 */
	public InputStream get(String containerId, String filePath) {
		try (InputStream tarIn = this.client.copyArchiveFromContainerCmd(containerId, filePath).exec()) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			IOUtils.copy(tarIn, output);
			String tarContent = output.toString(ENCODING);
			String xmlContent = StringUtils.substring(tarContent, StringUtils.indexOf(tarContent, "<?xml"),
					StringUtils.lastIndexOf(tarContent, ">") + 1);
			return new ByteArrayInputStream(xmlContent.getBytes(Charset.forName(ENCODING)));
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Wraps the data in an in-memory tar with one entry, which the daemon extracts under filePath
	 * in the container. The entry size comes from available(), so the stream must report its full
	 * remaining length up front for the header to match the bytes copied. The caller's stream is
	 * not closed.
	 */
	public void upload(String containerId, String filePath, String fileName, InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TarArchiveOutputStream tos = new TarArchiveOutputStream(baos);

		try {
			TarArchiveEntry entry = new TarArchiveEntry(fileName);
			entry.setSize(inputStream.available());
			tos.putArchiveEntry(entry);
			IOUtils.copy(inputStream, tos);
			tos.closeArchiveEntry();
			tos.finish();

			try (InputStream taris = new ByteArrayInputStream(baos.toByteArray())) {
				this.client.copyArchiveToContainerCmd(containerId).withRemotePath(filePath).withTarInputStream(taris)
						.exec();
			}
		} finally {
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(tos);
		}
	}

	// ----------------- function body ---------------------------
	private DefaultDockerClientConfig.Builder createClientBuilder(DockerConfig config) {
		DefaultDockerClientConfig.Builder builder = null;
		DockerClient tempClient = null;
		try {
			String serverUrl = config.getProtocol() + "://" + config.getServerIP() + ":" + config.getServerPort();

			builder = DefaultDockerClientConfig.createDefaultConfigBuilder()
					.withDockerHost(serverUrl).withApiVersion(config.getVersion())
					.withDockerTlsVerify(false);

			tempClient = DockerClientBuilder.getInstance(builder).build();

			tempClient.versionCmd().exec();
		} catch (Exception e) {
			builder = null;
			logger.warn(e.getMessage(), e);
		} finally {
			try {
				if (null != tempClient) {
					tempClient.close();
				}
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
			}
		}
		return builder;
	}

	/**
	 * All three clients come from the same verified builder and the shared factory. The factory's
	 * pool limits are set before any client is built. statsClient is assigned while holding
	 * `this`, matching the lock in queryRealTimePerformance.
	 */
	private boolean initClients(DockerConfig config) {
		DefaultDockerClientConfig.Builder builder = createClientBuilder(config);
		if (builder == null) {
			return false;
		}
		this.cmdExecFactory.withMaxTotalConnections(config.getMaxTotalConnections())
				.withMaxPerRouteConnections(config.getMaxPerRouteConnections());
		// 下面的客户端都得采用jersey的客户端
		this.client = DockerClientBuilder.getInstance(builder).withDockerCmdExecFactory(this.cmdExecFactory).build();

		this.queryClient = DockerClientBuilder.getInstance(builder).withDockerCmdExecFactory(this.cmdExecFactory)
				.build();

		synchronized (this) {
            this.statsClient = DockerClientBuilder.getInstance(builder).withDockerCmdExecFactory(this.cmdExecFactory).build();
        }
		return true;
	}

	/**
	 * Changes the stored config object in place, and only its IP, port and protocol.
	 */
	private void applyConfig(DockerConfig config) {
		this.config.setServerIP(config.getServerIP());
		this.config.setServerPort(config.getServerPort());
		this.config.setProtocol(config.getProtocol());
	}

	/**
	 * Task uuid is empty because these operations run synchronously against the daemon.
	 */
	public VirtualizationResponse<VirtualTaskInfo> getVirtulizationResponse(boolean success, String vmUUID) {
		VirtualizationResponse<VirtualTaskInfo> response = new VirtualizationResponse<>();
		response.setSuccess(success);
		VirtualTaskInfo vti = new VirtualTaskInfo();
		vti.vmUUID = vmUUID;
		vti.taskUUID = "";
		response.setResult(vti);
		return response;
	}

	/**
	 * Returns the first non-blank IP in the networks map's iteration order. Returns "" when
	 * settings are null or there are no networks. If every IP is blank, the last network's value
	 * is returned.
	 */
	private String getContainerIp(NetworkSettings settings) {
		String address = "";
		if (settings == null)
			return address;
		for (Map.Entry<String, ContainerNetwork> e : settings.getNetworks().entrySet()) {
			address = e.getValue().getIpAddress();
			if (StringUtils.isNotBlank(address))
				break;
		}
		return address;
	}

	/**
	 * Blank ports are skipped and the array is trimmed to the ports found. For example, ports
	 * "80", "" and "443" give [80, 443]. A non-numeric port throws NumberFormatException.
	 */
	private int[] getAppPorts(TemplateInfo info) {
		if (info != null && info.relatedInfo != null && info.relatedInfo.apps != null) {
			int[] ports = new int[info.relatedInfo.apps.length];
			int index = 0;
			for (AppServiceInfo appService : info.relatedInfo.apps) {
				if (StringUtils.isNotBlank(appService.port)) {
					ports[index] = Integer.parseInt(appService.port);
					index++;
				}
			}
			return ArrayUtils.subarray(ports, 0, index);
		}
		return new int[0];
	}

	/**
	 * Tries the node JSON first, then a node with the host's CPU count and no IP. Null is returned
	 * only when an exception escapes.
	 */
	private ContainerNodeInfo queryNodeInfo(String uuid) {
		ContainerNodeInfo containerNodeInfo = null;
		try {
			containerNodeInfo = fetchNodeInfo(uuid);
			if (containerNodeInfo != null) {
				return containerNodeInfo;
			}
			return new ContainerNodeInfo(getCpuCount());
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return containerNodeInfo;
	}

	/**
	 * Reads the optional "Node" object from the raw inspect JSON. A missing "Cpus" value reads as
	 * 0. Returns null on a non-200 status or when there is no Node section.
	 */
	private ContainerNodeInfo fetchNodeInfo(String uuid) {
		Response response = requestContainerJson(uuid);
		if ((response != null) && (response.getStatus() == 200)) {
			String entity = response.readEntity(String.class);
			JSONObject jsonResult = JSON.parseObject(entity);
			if (jsonResult != null) {
				JSONObject nodeInfo = jsonResult.getJSONObject("Node");
				if (nodeInfo != null) {
					ContainerNodeInfo info = new ContainerNodeInfo();
					info.setName(nodeInfo.getString("Name"));
					info.setIp(nodeInfo.getString("IP"));
					info.setCpus(nodeInfo.getIntValue("Cpus"));
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Always uses plain http, whatever protocol the config holds.
	 */
	private Response requestContainerJson(String uuid) {
		String url = "http://" + this.config.getServerIP() + ":" + this.config.getServerPort() + "/containers/" + uuid
				+ "/json";
		return this.jerseyClient.target(url).request().get();
	}

	/**
	 * Returns 0 when the info call fails, which leads updateCpus to skip pinning.
	 */
	private int getCpuCount() {
		try {
			return queryClient.infoCmd().exec().getNCPU();
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * If the request covers every core, all cores are returned in order. Otherwise cores are
	 * sorted by how many containers pin them, fewest first and lower index on ties, and the first
	 * requiredCPU are taken. For example, usage {0:2, 1:0, 2:1, 3:0} with 2 required gives "1,3".
	 * At least one core is always taken, even when 0 are required.
	 */
	private String buildCpuSet(ContainerNodeInfo nodeInfo, int requiredCPU) {
		List<String> cpuSet = Lists.newArrayList();
		int cpuCount = nodeInfo.getCpus();
		if (cpuCount <= requiredCPU) {
			for (int i = 0; i < cpuCount; i++) {
				cpuSet.add(String.valueOf(i));
			}
			return StringUtils.join(cpuSet.toArray(), ",");
		}

		List<Map.Entry<Integer, Integer>> counts = Lists.newArrayList(countCpuUsage(nodeInfo).entrySet());
		Collections.sort(counts, new Comparator<Map.Entry<Integer, Integer>>() {
			// Orders by pin count, then by core index.
			public int compareEntries(Map.Entry<Integer, Integer> entry1, Map.Entry<Integer, Integer> entry2) {
				int corresponding = entry1.getValue().compareTo(entry2.getValue());
				if (corresponding == 0) {
					return entry1.getKey().compareTo(entry2.getKey());
				}
				return corresponding;
			}

			@Override
			public int compare(Map.Entry<Integer, Integer> entry1, Map.Entry<Integer, Integer> entry2) {
				return compareEntries(entry1, entry2);
			}

		});
		for (Map.Entry<Integer, Integer> cnt : counts) {
			cpuSet.add(cnt.getKey().toString());
			if (cpuSet.size() >= requiredCPU) {
				break;
			}
		}
		return StringUtils.join(cpuSet.toArray(), ",");
	}

	/**
	 * Parses a comma-separated cpuset such as "0,2,3" into [0, 2, 3], trimming spaces. An unset
	 * cpuset or a failure returns what was parsed so far, possibly an empty list.
	 */
	private List<Integer> getCpuSet(String containerId) {
		List<Integer> mapped = Lists.newArrayList();
		try {
			String setStr = this.queryClient.inspectContainerCmd(containerId).exec().getHostConfig().getCpusetCpus();
			for (String numStr : StringUtils.split(setStr, ",")) {
				if (StringUtils.isNotBlank(numStr)) {
					mapped.add(Integer.valueOf(StringUtils.trim(numStr)));
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return mapped;
	}

	/**
	 * Starts every core at 0, then adds 1 per container pinning it. Containers in every state are
	 * counted. When nodeInfo has an IP, containers whose node IP differs are skipped.
	 */
	private Map<Integer, Integer> countCpuUsage(ContainerNodeInfo nodeInfo) {
		Map<Integer, Integer> counts = Maps.newHashMap();
		try {
			int cpuCount = nodeInfo.getCpus();
			for (int i = 0; i < cpuCount; i++) {
				counts.put(i, 0);
			}
			for (Container container : this.queryClient.listContainersCmd().withShowAll(true).exec()) {
				String id = container.getId();
				ContainerNodeInfo info = fetchNodeInfo(id);
				if ((StringUtils.isNotBlank(nodeInfo.getIp())) && (!StringUtils.equals(nodeInfo.getIp(), info.getIp()))) {
					continue;
				}
				for (Integer num : getCpuSet(id)) {
					counts.put(num, counts.get(num) + 1);
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return counts;
	}

	/**
	 * Returns 0 when the limit cannot be read.
	 */
	private double getMemoryLimit(String containerId) {
		double limit = 0;
		try {
			limit = this.queryClient.inspectContainerCmd(containerId).exec().getHostConfig().getMemory().longValue();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return limit;
	}

	/**
	 * Stopped containers count too, because the list includes every container.
	 */
	private double getTotalMemoryUsage() {
		double total = 0;
		try {

			for (Container container : this.queryClient.listContainersCmd().withShowAll(true).exec()) {
				String id = container.getId();
				total += getMemoryLimit(id);
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return total;
	}

	/**
	 * For example, "/web" becomes "web", and a blank name becomes "".
	 */
	private String stripLeadingSlash(String name) {
		if (StringUtils.isBlank(name)) {
			return "";
		}
		if (StringUtils.startsWith(name, "/")) {
			return StringUtils.substring(name, 1);
		}
		return name;
	}

	/**
	 * Receives streamed Statistics and keeps the latest CPU, memory and network figures, which
	 * getValue reads at any time between samples.
	 */
	static class StatsCallback extends ResultCallbackTemplate<StatsCallback, Statistics> {

		/**
		 * Stays 1 unless the container is pinned to more than one core, so an unpinned container
		 * is not divided by zero.
		 */
		private int cpuCount = 1;
		/**
		 * Starts at 0, so the first sample's delta is the container's whole cumulative usage.
		 */
		private double previousCpuUsage = 0;

		private float cpuPercent = 0.0f;
		private float memoryPercent = 0.0f;
		private float networkTxGb = 0.0f;

		public StatsCallback(int cpuCount) {
			if (cpuCount > 1) {
				this.cpuCount = cpuCount;
			}
		}

		/**
		 * Any metric other than CPU or RAM returns the network transmit figure.
		 */
		public float getValue(MetricType type) {
			if (MetricType.CPU.equals(type)) {
				return this.cpuPercent;
			} else if (MetricType.RAM.equals(type)) {
				return this.memoryPercent;
			} else {
				return this.networkTxGb;
			}
		}

		/**
		 * Key match ignores case. Returns "" when the key is absent, which getDoubleValue reads as
		 * 0.
		 */
		private String findValue(Map<String, Object> datas, String key) {
			for (Map.Entry<String, Object> e : datas.entrySet()) {
				if (key.equalsIgnoreCase(e.getKey())) {
					return e.getValue().toString();
				}
			}
			return "";
		}

		private double getDoubleValue(Map<String, Object> datas, String key) {
			String result = findValue(datas, key);
			return StringUtils.isNotBlank(result) ? Double.valueOf(result) : 0;
		}

		@Override
		public void onError(Throwable throwable) {
			logger.debug(throwable.getMessage(), throwable);
		}

		/**
		 * A no-op keeps the stream alive when callers close the cached callback. The real close
		 * happens in onComplete.
		 */
		@Override
		public void close() {
			// 这里我们不应该close，应该只在onComplete的时候close
		}

		@Override
		public void onComplete() {
			try {
				super.close();
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
			}
		}

		/**
		 * The delta of total_usage between consecutive samples is divided by the CPU count and
		 * then by 10,000,000. For example, a delta of 2,000,000,000 on 2 CPUs gives 1,000,000,000
		 * / 10,000,000 = 100. Without a cpu_usage entry the result is 0 / 1 = 0.
		 */
		private void updateCpuUsage(Map<String, Object> cpuStats) {
			float scale = 1;
			double totalCpuUsage = 0;
			for (Map.Entry<String, Object> e : cpuStats.entrySet()) {
				if ("cpu_usage".equalsIgnoreCase(e.getKey())) {
					double currentCpuUsage = getDoubleValue((Map<String, Object>) e.getValue(), "total_usage");
					double cpuUsageDelta = currentCpuUsage - previousCpuUsage;
					previousCpuUsage = currentCpuUsage;
					totalCpuUsage = cpuUsageDelta / cpuCount;
					scale = 1000 * 1000 * 10;
					break;
				}
			}
			cpuPercent = (float) (totalCpuUsage / scale);
		}

		/**
		 * Gives usage as a percentage of limit. For example, 512 MiB of 2 GiB gives 25. A missing
		 * limit defaults to 1 to avoid dividing by zero.
		 */
		private void updateMemoryUsage(Map<String, Object> memoryStats) {
			double usage = 0;
			double limit = 1;
			for (Map.Entry<String, Object> e : memoryStats.entrySet()) {
				String key = e.getKey();
				if ("usage".equalsIgnoreCase(key)) {
					usage = Double.valueOf(e.getValue().toString());
				} else if ("limit".equalsIgnoreCase(key)) {
					limit = Double.valueOf(e.getValue().toString());
				}
			}
			memoryPercent = (float) ((usage / limit) * 100);
		}

		/**
		 * Sums cumulative tx_bytes over all interfaces and converts to GiB. The value is a running
		 * total, not a per-sample rate.
		 */
		private void updateNetworkUsage(Map<String, Object> networks) {
			double txTotal = 0;
			for (Map.Entry<String, Object> e : networks.entrySet()) {
				txTotal += getDoubleValue((Map<String, Object>) e.getValue(), "tx_bytes");
			}
			networkTxGb = (float) (txTotal / GIGABYTE);
		}

		/**
		 * Each section is optional. If one update throws, the sections after it keep their
		 * previous values.
		 */
		public void collectStatistics(Statistics stat) {
			try {
				if (stat == null) {
					return;
				}
				Map<String, Object> cpuStats = stat.getCpuStats();
				if (null != cpuStats) {
					updateCpuUsage(cpuStats);
				}
				Map<String, Object> memoryStats = stat.getMemoryStats();
				if (null != memoryStats) {
					updateMemoryUsage(memoryStats);
				}
				Map<String, Object> networks = stat.getNetworks();
				if (null != networks) {
					updateNetworkUsage(networks);
				}
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}

		@Override
		public void onNext(Statistics stat) {
			collectStatistics(stat);
		}

	}

	private static MessageConveyor<DockerResource> resourceMessages;

	private static LocLoggerFactory loggerFactory;
	private static LocLogger logger;
	/**
	 * 内容编码
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * queryTask's wait ends once the stable count exceeds this value.
	 */
	private static final int STABLE_SAMPLE_LIMIT = 3;
	/**
	 * Compared against StatsCallback's CPU figure in queryTask's wait.
	 */
	private static final int CPU_THRESHOLD = 90;
	/**
	 * Shares are cores × 1000, so 4 cores give 4000.
	 */
	private static final int CPU_SHARES_FACTOR = 1000;
	/**
	 * Equals 2^30 bytes, used for GiB conversions in both directions.
	 */
	private static final long GIGABYTE = 1073741824L;

	/**
	 * Used for container create, update, lifecycle, delete and file-copy commands.
	 */
	private DockerClient client;
	private DockerCmdExecFactoryImpl cmdExecFactory;
	/**
	 * Replaced only while holding `this`, so a stats call in progress keeps a consistent client.
	 */
	private DockerClient statsClient;
	/**
	 * Used for the list, inspect and info reads.
	 */
	private DockerClient queryClient;
	private DockerConfig config;

	private String ftpImage;

	/**
	 * Static, so it is shared by every DockerHelper in the JVM.
	 */
	private static AtomicBoolean loggedIn = new AtomicBoolean(false);

	/**
	 * Holds task uuids seen by queryTask, and is read and written only while holding `lock`.
	 */
	private List<String> runningTasks = Lists.newArrayList();
	private Object lock = new Object();

	private JerseyClient jerseyClient;

}
