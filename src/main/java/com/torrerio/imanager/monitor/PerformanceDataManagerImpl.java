/*
 * Records container metrics in Zabbix. For each sample, ensureHostItem makes sure a host named
 * after the container exists, plus a trapper item named after the metric; only then is the value
 * pushed through DataSender. Clearing resolves each container to a host id and deletes all found
 * hosts in one call. Both zabbix and dataSender must be injected before either method is used.
 */
package com.torrerio.imanager.monitor;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostInterfaceType;
import com.torrerio.imanager.commontypes.ZabbixItemDataType;
import com.torrerio.imanager.commontypes.ZabbixItemType;
import com.torrerio.imanager.commontypes.ZabbixItemValueType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PerformanceDataManagerImpl implements PerformanceDataManager {

    private DataSender dataSender;

    private Zabbix zabbix;

    public void setDataSender(DataSender sender) {
        this.dataSender = sender;
    }

    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    private void ensureHostItem(String containerId, MetricType metricType) {
        // An IOException from any Zabbix call here ends setup without a trace, and the caller
        // still goes on to send the value.
        try {
            String hostId = zabbix.getHostId(containerId);
            if (StringUtils.isBlank(hostId)) {
                List<ZabbixHostInterface> hostInterfaces = Lists.newArrayList();
                ZabbixHostInterface hostInterface = new ZabbixHostInterface();
                hostInterface.setIp("127.0.0.1");
                hostInterface.setPort("10050");
                hostInterface.setType(ZabbixHostInterfaceType.AGENT);
                hostInterfaces.add(hostInterface);

                ZabbixHostGroup hostGroup = zabbix.getHostGroup("imanager group");
                hostId = zabbix.createHost(containerId, hostInterfaces, Lists.newArrayList(hostGroup), null, null, null);
            }

            // The code treats an IllegalArgumentException from getItem as "item absent". The new
            // item is a trapper item with numeric float values, so it can accept what DataSender
            // pushes.
            try {
                zabbix.getItem(hostId, metricType.name());
            } catch (java.lang.IllegalArgumentException e) {
                zabbix.createItem(metricType.name(),
                                  hostId,
                                  metricType.name(),
                                  null,
                                  ZabbixItemType.ZABBIXTRAPPER,
                                  ZabbixItemDataType.DECIMAL,
                                  ZabbixItemValueType.NUMERICFLOAT,
                                  ZabbixStatus.ENABLE,
                                  0,
                                  null);
            }
        } catch (IOException e) {
        }

    }

    @Override
    public void addHistoricalPerformanceInfo(String uuid, MetricType metricType, PerformanceItem performanceInfo) {

        // A null item or a null value records nothing. The value passes through floatValue, so 3
        // is sent as "3.0".
        if (performanceInfo != null && performanceInfo.value != null) {
            String value = String.valueOf(performanceInfo.value.floatValue());

            // Setup runs before the send so the target item exists when the value arrives.
            ensureHostItem(uuid, metricType);
            dataSender.send(uuid, metricType.name(), value);
        }
    }

    @Override
    public void clearPerformanceDatas(List<String> containers) {
        try {
            List<String> hostIds = Lists.newArrayList();
            for (String containerId : containers) {
                String hostId = zabbix.getHostId(containerId);
                // Containers with no host id are skipped. deleteHost runs only when at least one
                // id was found, and any exception abandons the clearing.
                if (StringUtils.isNotBlank(hostId)) {
                    hostIds.add(hostId);
                }
            }

            if (hostIds.size() > 0) {
                zabbix.deleteHost(hostIds.toArray(new String[hostIds.size()]));
            }
        } catch (Exception e) {

        }

    }

}
