/*
 * Contract for a virtualization platform: login, queries for templates and VMs, VM creation from a
 * template with settings and resource needs, and per-VM lifecycle actions. Start, stop, pause,
 * resume, reboot and delete each take a VM uuid and return a response wrapping VirtualTaskInfo,
 * and tasks are queried or cancelled by uuid. It also covers performance metrics, alarms, hosts
 * and their resource usage, GPUs, IP addresses and a VNC URL.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.AlarmInfo;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.GPUInfo;
import com.torrerio.icloud.commontypes.HistoricalPerformanceInfo;
import com.torrerio.icloud.commontypes.HostInfo;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryAlarmsRequest;
import com.torrerio.icloud.commontypes.QueryHostsRequest;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.QueryVMsRequest;
import com.torrerio.icloud.commontypes.RealTimePerformanceInfo;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.ResourceUsage;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.icloud.commontypes.VMSetting;
import com.torrerio.icloud.commontypes.VirtualTaskInfo;
import com.torrerio.icloud.commontypes.VirtualizationResponse;
import com.torrerio.icloud.commontypes.VirtualizationSetting;
import com.torrerio.imanager.commontypes.MetricType;

import java.util.List;

public interface Virtualization {

	/**
	 * Login takes no credentials and reports success as a boolean.
	 */
	boolean login();

	Page<TemplateInfo> queryTemplates(QueryRequest para);

	CreateVMResponse createVM(TemplateInfo template, VMSetting vmSetting, ResourceRequired resourceRequired);

	VirtualizationResponse<VirtualTaskInfo> startVM(String vmUuid);

	VirtualizationResponse<VirtualTaskInfo> stopVM(String vmUuid);

	VirtualizationResponse<VirtualTaskInfo> pauseVM(String vmUuid);

	VirtualizationResponse<VirtualTaskInfo> resumeVM(String vmUuid);

	VirtualizationResponse<VirtualTaskInfo> rebootVM(String vmUuid);

	VirtualizationResponse<VirtualTaskInfo> deleteVM(String vmUuid);

	VMInfo queryVM(String vmUuid);

	/**
	 * Resizing returns nothing, unlike the other VM actions.
	 */
	void resizeVM(String vmUuid, ResourceRequired resourceRequired);

	Page<VMInfo> queryVMs(QueryVMsRequest parameters);

	TaskInfo queryTask(String uuid);

	CommonResponse cancelTask(String uuid);

	/**
	 * Historical queries take several uuids, a metric type and a long date range; the real-time
	 * form below takes no range.
	 */
	HistoricalPerformanceInfo queryHistoricalPerformance(String[] uuids, MetricType type, long dateRange);

	RealTimePerformanceInfo queryRealTimePerformance(String[] uuids, MetricType type);

	Page<AlarmInfo> queryAlarms(QueryAlarmsRequest queryAlarmsRequest);

	Page<HostInfo> queryHosts(QueryHostsRequest parameters);

	List<ResourceUsage> queryHostResourceUsage(QueryHostsRequest queryHostsRequest);

	List<StatisticsInfo> queryStatisticsInfos(String uuid, MetricType metricType);

	boolean updateVirtualizationSetting(VirtualizationSetting setting);

	List<String> getPortGroupNames();

	CommonResponse getState();

	/**
	 * About information comes back as a localized message whose key may be of any enum type.
	 */
	LocaleMessage<? extends Enum<?>> getAboutInfo();

	List<GPUInfo> listGPUs();

	/**
	 * GPUs are attached to and detached from a VM by a pair of ids, each returning a
	 * CommonResponse.
	 */
	CommonResponse attachGPU(String vmId, String gpuId);

	CommonResponse detachGPU(String vmId, String gpuId);

	List<String> getUsedIps();

	MethodResult associateIP(String hostName, String vmUuid);

	/**
	 * Removing a floating IP takes the address, the floating IP id and a bind id, and returns a
	 * MethodResult.
	 */
	MethodResult removeFloatingIP(String address, String floatingIpId, String udpBindId);

	NodeInfo getNodeInfo(String address);

	String getVNCUrl(String vmUuid);
}
