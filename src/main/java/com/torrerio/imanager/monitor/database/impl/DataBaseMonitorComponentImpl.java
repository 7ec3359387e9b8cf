/*
 * Registers a database in Zabbix as a host whose name is built from the database address. The host
 * and its items are created only the first time; removing the database deletes the host.
 */
package com.torrerio.imanager.monitor.database.impl;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostInterfaceType;
import com.torrerio.imanager.monitor.database.DataBaseMonitorComponent;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DataBaseMonitorComponentImpl implements DataBaseMonitorComponent{
    private Zabbix zabbix;

    private DatabaseMonitorItemBuilder itemBuilder;

    /**
     * @param zabbix the zabbix to set
     */
    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    /**
     * @param builder the builder to set
     */
    public void setBuilder(DatabaseMonitorItemBuilder builder) {
        this.itemBuilder = builder;
    }

    @Override
    public String addDataBaseMonitor(AppDBInfo dbInfo) throws IOException {
        String hostname=("SM_DB_"+dbInfo.ip+"_"+dbInfo.port).replace(".", "_");
        String hostId = zabbix.getHostId(hostname);
        // An existing host is returned as it is, without rebuilding its items.
        if (StringUtils.isEmpty(hostId)) {
            List<ZabbixHostInterface> hostInterfaces = Lists.newArrayList();
            ZabbixHostInterface hostInterface = new ZabbixHostInterface();
            hostInterface.setIp("127.0.0.1");
            hostInterface.setPort("10050");
            hostInterface.setType(ZabbixHostInterfaceType.AGENT);
            hostInterfaces.add(hostInterface);
            ZabbixHostGroup hostGroup = zabbix.getHostGroup("imanager group");
            hostId = zabbix.createHost(hostname, hostInterfaces, Lists.newArrayList(hostGroup), null, null, null);
            // Items are built only for a newly created host, right after the host exists, because
            // they need its id and agent interface.
            itemBuilder.build(dbInfo, hostId);
        }
        return hostId;
    }

    @Override
    public void removeDataBaseMonitor(String dbHostId) throws IOException {
        zabbix.deleteHost(dbHostId);
    }
}
