/*
 * Implements the Virtualization interface on top of DockerHelper, mostly by direct delegation.
 * Start, stop, pause, resume and reboot go through DockerExecutor and so return before the
 * container operation finishes. List queries fetch the full list from the helper and cut one page
 * out of it in memory with createPagination. GPU, floating IP and association calls answer "Not
 * supported", and a few lookups return null.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Lists;
import com.torrerio.icloud.api.Virtualization;
import com.torrerio.icloud.commontypes.AlarmInfo;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.DockerConfig;
import com.torrerio.icloud.commontypes.GPUInfo;
import com.torrerio.icloud.commontypes.HistoricalPerformanceInfo;
import com.torrerio.icloud.commontypes.HostInfo;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.Pagination;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DockerImpl implements Virtualization {

    private DockerHelper helper;
    /**
     * Not set by the constructor: setDockerExecutor must be called before any lifecycle method, or
     * those calls throw NullPointerException.
     */
    private DockerExecutor executor;

    public DockerImpl(DockerHelper helper) {
        this.helper = helper;
    }

    public void setDockerExecutor(DockerExecutor executor) {
        this.executor = executor;
    }

    public boolean login() {

        return this.helper.login();
    }

    @Override
    public Page<TemplateInfo> queryTemplates(QueryRequest para) {
        // The page total is the full template count, while its list holds only the requested
        // slice.
        Page<TemplateInfo> page = new Page<TemplateInfo>();
        List<TemplateInfo> all = this.helper.queryTemplates();
        int total = all.size();
        page.setTotal(total);
        Pagination pag = createPagination(para, total);
        List<TemplateInfo> list = new ArrayList<TemplateInfo>();
        // For example, pageSize 10 and currentPage 2 over 25 items copy indexes 10 to 19.
        for (int i = pag.startIndex; i < pag.endIndex; i++) {
            list.add(all.get(i));
        }
        page.setList(list);
        return page;
    }

    @Override
    public CreateVMResponse createVM(TemplateInfo template, VMSetting VMSetting, ResourceRequired resourceRequired) {
        return this.helper.createVM(template, VMSetting, resourceRequired);
    }

    @Override
    public VirtualizationResponse<VirtualTaskInfo> startVM(String containerId) {
        return this.executor.startVM(this.helper, containerId);
    }

    @Override
    public VirtualizationResponse<VirtualTaskInfo> stopVM(String containerId) {
        return this.executor.stopVM(this.helper, containerId);
    }

    @Override
    public VirtualizationResponse<VirtualTaskInfo> pauseVM(String containerId) {
        return this.executor.pauseVM(this.helper, containerId);
    }

    @Override
    public VirtualizationResponse<VirtualTaskInfo> resumeVM(String containerId) {
        return this.executor.resumeVM(this.helper, containerId);
    }

    @Override
    public VirtualizationResponse<VirtualTaskInfo> rebootVM(String containerId) {
        return this.executor.rebootVM(this.helper, containerId);
    }

    @Override
    public VirtualizationResponse<VirtualTaskInfo> deleteVM(String containerId) {
        return this.helper.deleteVM(containerId);
    }

    @Override
    public VMInfo queryVM(String containerId) {
        return this.helper.queryVM(containerId);
    }

    @Override
    public void resizeVM(String vmUuid, ResourceRequired resourceRequired) {
        this.helper.resizeVM(vmUuid, resourceRequired);
    }

    @Override
    public Page<VMInfo> queryVMs(QueryVMsRequest parameters) {
        // A null request becomes one with pageSize -1, which createPagination treats as "no
        // paging", so every VM is returned.
        if (parameters == null) {
            parameters = new QueryVMsRequest();
            parameters.pageSize = -1;
        }
        Page<VMInfo> page = new Page<VMInfo>();
        List<VMInfo> all = this.helper.queryVMs(parameters);
        // With no VMs, the page is returned without setting a total or a list.
        if (all == null || all.isEmpty()) {
            return page;
        }
        int total = all.size();
        page.setTotal(total);
        Pagination pag = createPagination(parameters, total);
        List<VMInfo> list = new ArrayList<VMInfo>();
        for (int i = pag.startIndex; i < pag.endIndex; i++) {
            list.add(all.get(i));
        }
        page.setList(list);
        return page;
    }


    @Override
    public TaskInfo queryTask(String uuid) {
        return this.helper.queryTask(uuid);
    }

    @Override
    public CommonResponse cancelTask(String uuid) {
        return this.helper.cancelTask(uuid);
    }

    public HistoricalPerformanceInfo queryHistoricalPerformance(String[] uuids, MetricType type, long dateRange) {
        return this.helper.queryHistoricalPerformance(uuids, type, dateRange);
    }

    public RealTimePerformanceInfo queryRealTimePerformance(String[] uuids, MetricType type) {
        return this.helper.queryRealTimePerformance(uuids, type);
    }

    public Page<AlarmInfo> queryAlarms(QueryAlarmsRequest queryAlarmsRequest) {
        Page<AlarmInfo> page = new Page<>();
        List<AlarmInfo> all = this.helper.queryAlarms(queryAlarmsRequest);
        // The helper's alarm list is used without a null check.
        int total = all.size();
        page.setTotal(total);
        Pagination pag = createPagination(queryAlarmsRequest, total);
        List<AlarmInfo> list = new ArrayList<>();
        for (int i = pag.startIndex; i < pag.endIndex; i++) {
            list.add(all.get(i));
        }
        page.setList(list);
        return page;
    }

    @Override
    public Page<HostInfo> queryHosts(QueryHostsRequest parameters) {
        Page<HostInfo> page = new Page<HostInfo>();
        // A null request sends a null name to the helper.
        String hostName = parameters != null ? parameters.name : null;
        List<HostInfo> hostInfos = this.helper.queryHosts(hostName);

        List<HostInfo> newHostInfos = new ArrayList<HostInfo>();
        // Hosts whose name matches the default physical host name (ignoring case) are moved to the
        // front. Each match is inserted at index 0, so if several match, the last one ends up
        // first.
        String name = this.helper.getDefaultPhyHostName();
        for (HostInfo info : hostInfos) {
            if (StringUtils.equalsIgnoreCase(info.name, name)) {
                newHostInfos.add(0, info);
            } else {
                newHostInfos.add(info);
            }
        }

        int total = newHostInfos.size();
        page.setTotal(total);
        // Paging is applied after the reordering, so a matching default host appears on the first
        // page.
        Pagination pag = createPagination(parameters, total);
        List<HostInfo> list = new ArrayList<HostInfo>();
        for (int i = pag.startIndex; i < pag.endIndex; i++) {
            list.add(newHostInfos.get(i));
        }
        page.setList(list);

        return page;
    }


    @Override
    public List<ResourceUsage> queryHostResourceUsage(QueryHostsRequest queryHostsRequest) {
        String hostName = queryHostsRequest != null ? queryHostsRequest.name : null;
        return this.helper.queryHostResourceUsage(hostName);
    }

    public List<StatisticsInfo> queryStatisticsInfos(String uuid, MetricType metricType) {
        return this.helper.queryStatisticsInfos(uuid, metricType);
    }

    public boolean updateVirtualizationSetting(VirtualizationSetting setting) {
        // Only a DockerConfig is applied; any other config type returns false without calling the
        // helper.
        if (setting.config instanceof DockerConfig) {
            return this.helper.updateDockerConfig((DockerConfig) setting.config);
        }
        return false;
    }

    public List<String> getPortGroupNames() {
        // Always returns a new empty list, because no port groups are reported for Docker.
        return Lists.newArrayList();
    }

    public CommonResponse getState() {
        return this.helper.getState();
    }

    public LocaleMessage<? extends Enum<?>> getAboutInfo() {
        return this.helper.getAboutInfo();
    }

    @Override
    public List<GPUInfo> listGPUs() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    public CommonResponse attachGPU(String vmId, String gpuId) {
        CommonResponse response = new CommonResponse();
        response.setErrorDes("Not supported");
        return response;
    }

    @Override
    public CommonResponse detachGPU(String vmId, String gpuId) {
        CommonResponse response = new CommonResponse();
        response.setErrorDes("Not supported");
        return response;
    }

    public List<String> getUsedIps() {
        List<String> ips = Lists.newArrayList();
        // The helper is called with null directly here, bypassing the pageSize -1 default that
        // queryVMs applies.
        List<VMInfo> vmList = this.helper.queryVMs(null);
        if (vmList != null && !vmList.isEmpty()) {
            for (VMInfo vmInfo : vmList) {
                // VMs with a blank IP are skipped; duplicate IPs are kept as they appear.
                if (StringUtils.isNotBlank(vmInfo.ip))
                    ips.add(vmInfo.ip);
            }
        }
        return ips;
    }

    @Override
    public MethodResult associateIP(String hostName, String vmUuid) {
        MethodResult result = new MethodResult();
        result.isSucceed = false;
        result.msg = "Not supported";
        return result;
    }

    @Override
    public MethodResult removeFloatingIP(String address, String floatingIpId, String udpBindId) {
        MethodResult result = new MethodResult();
        result.isSucceed = false;
        result.msg = "Not supported";
        return result;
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
     * Returns the half-open index range [startIndex, endIndex) over total items. Without a
     * request, or with pageSize <= 0, endIndex is total. startIndex is assigned only when
     * currentPage > 0 and is never clamped: with total 25, pageSize 10 and page 4, start is 30 and
     * end is min(25, 40) = 25, so the copy loops run zero times and the page is empty.
     */
    private Pagination createPagination(QueryRequest query, int total) {
        Pagination pag = new Pagination();
        int end = total;
        if (query != null && query.pageSize > 0) {
            if (query.currentPage > 0) {
                pag.startIndex = (query.currentPage - 1) * query.pageSize;
            }
            end = Math.min(total, pag.startIndex + query.pageSize);
        }
        pag.endIndex = end;
        return pag;
    }
}
