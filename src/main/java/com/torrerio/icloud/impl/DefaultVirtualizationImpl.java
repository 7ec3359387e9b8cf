/*
 * Answers every Virtualization call without contacting any platform. Actions report failure with
 * the NOT_SUPPORTED text, listings come back empty, single-object lookups return null, login and
 * updateVirtualizationSetting return false, and resizeVM throws UnsupportedOperationException. The
 * three private helpers build the failure objects for the three response types, and each call
 * builds a new object, so a caller may change what it gets without affecting others. Callers must
 * check both the success flag and for null; the detector that settles node statuses, for one,
 * skips any node whose queryVM answer is null.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.Virtualization;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The Virtualization used when no virtualization platform is configured: nothing is supported.
 */
public class DefaultVirtualizationImpl implements Virtualization {

	/**
	 * This is the one error text of every failure this class reports; it is a plain string, not a
	 * localized message key.
	 */
	private static final String NOT_SUPPORTED = "Not supported: no virtualization platform is configured";

	@Override
	public boolean login() {
		// False tells the caller that no session was opened; nothing is attempted.
		return false;
	}

	@Override
	public Page<TemplateInfo> queryTemplates(QueryRequest para) {
		// An empty page is returned rather than null, so listing code can iterate it without a
		// null check.
		return Page.empty();
	}

	@Override
	public CreateVMResponse createVM(TemplateInfo template, VMSetting vmSetting, ResourceRequired resourceRequired) {
		// CreateVMResponse is its own type, so it is filled here rather than through a helper; it
		// carries the same failure flag and text.
		CreateVMResponse response = new CreateVMResponse();
		response.setSuccess(false);
		response.setErrorDes(NOT_SUPPORTED);
		return response;
	}

	@Override
	public VirtualizationResponse<VirtualTaskInfo> startVM(String vmUuid) {
		return notSupported();
	}

	@Override
	public VirtualizationResponse<VirtualTaskInfo> stopVM(String vmUuid) {
		return notSupported();
	}

	@Override
	public VirtualizationResponse<VirtualTaskInfo> pauseVM(String vmUuid) {
		return notSupported();
	}

	@Override
	public VirtualizationResponse<VirtualTaskInfo> resumeVM(String vmUuid) {
		return notSupported();
	}

	@Override
	public VirtualizationResponse<VirtualTaskInfo> rebootVM(String vmUuid) {
		return notSupported();
	}

	@Override
	public VirtualizationResponse<VirtualTaskInfo> deleteVM(String vmUuid) {
		return notSupported();
	}

	@Override
	public VMInfo queryVM(String vmUuid) {
		// Null, not an exception: a caller that polls machine state, such as the node status
		// detector, skips the node and asks again on a later run.
		return null;
	}

	@Override
	public void resizeVM(String vmUuid, ResourceRequired resourceRequired) {
		// This is the only method that throws, because its void return leaves no value to carry
		// the failure.
		throw new UnsupportedOperationException(NOT_SUPPORTED);
	}

	@Override
	public Page<VMInfo> queryVMs(QueryVMsRequest parameters) {
		return Page.empty();
	}

	@Override
	public TaskInfo queryTask(String uuid) {
		return null;
	}

	@Override
	public CommonResponse cancelTask(String uuid) {
		return failure();
	}

	@Override
	public HistoricalPerformanceInfo queryHistoricalPerformance(String[] uuids, MetricType type, long dateRange) {
		return null;
	}

	@Override
	public RealTimePerformanceInfo queryRealTimePerformance(String[] uuids, MetricType type) {
		return null;
	}

	@Override
	public Page<AlarmInfo> queryAlarms(QueryAlarmsRequest queryAlarmsRequest) {
		return Page.empty();
	}

	@Override
	public Page<HostInfo> queryHosts(QueryHostsRequest parameters) {
		return Page.empty();
	}

	@Override
	public List<ResourceUsage> queryHostResourceUsage(QueryHostsRequest queryHostsRequest) {
		// A new mutable list is returned on each call, so callers may add to it.
		return new ArrayList<ResourceUsage>();
	}

	@Override
	public List<StatisticsInfo> queryStatisticsInfos(String uuid, MetricType metricType) {
		return new ArrayList<StatisticsInfo>();
	}

	@Override
	public boolean updateVirtualizationSetting(VirtualizationSetting setting) {
		return false;
	}

	@Override
	public List<String> getPortGroupNames() {
		return new ArrayList<String>();
	}

	@Override
	public CommonResponse getState() {
		// The platform is reported as unavailable through the same failed CommonResponse that the
		// task and GPU actions return.
		return failure();
	}

	@Override
	public LocaleMessage<? extends Enum<?>> getAboutInfo() {
		// There is no about text; passing this to LocaleMessages.format gives null back.
		return null;
	}

	@Override
	public List<GPUInfo> listGPUs() {
		return new ArrayList<GPUInfo>();
	}

	@Override
	public CommonResponse attachGPU(String vmId, String gpuId) {
		return failure();
	}

	@Override
	public CommonResponse detachGPU(String vmId, String gpuId) {
		return failure();
	}

	@Override
	public List<String> getUsedIps() {
		return new ArrayList<String>();
	}

	@Override
	public MethodResult associateIP(String hostName, String vmUuid) {
		// MethodResult carries failure through its constructor flag and a public msg field, unlike
		// the response types.
		return methodFailure();
	}

	@Override
	public MethodResult removeFloatingIP(String address, String floatingIpId, String udpBindId) {
		return methodFailure();
	}

	@Override
	public NodeInfo getNodeInfo(String address) {
		return null;
	}

	@Override
	public String getVNCUrl(String vmUuid) {
		return null;
	}

	/**
	 * Shared by the six VM actions; each call makes a new response.
	 */
	private static VirtualizationResponse<VirtualTaskInfo> notSupported() {
		VirtualizationResponse<VirtualTaskInfo> response = new VirtualizationResponse<VirtualTaskInfo>();
		response.setSuccess(false);
		response.setErrorDes(NOT_SUPPORTED);
		return response;
	}

	private static CommonResponse failure() {
		CommonResponse response = new CommonResponse();
		response.setSuccess(false);
		response.setErrorDes(NOT_SUPPORTED);
		return response;
	}

	private static MethodResult methodFailure() {
		// False goes in through the constructor, and the public message field is set directly.
		MethodResult result = new MethodResult(false);
		result.msg = NOT_SUPPORTED;
		return result;
	}
}
