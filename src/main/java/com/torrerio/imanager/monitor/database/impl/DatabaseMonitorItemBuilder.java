/*
 * Creates Zabbix items on a database host from the monitoring template for the database's type.
 * Each created item is also recorded against the database id through DatabaseDao. Called by
 * DataBaseMonitorComponentImpl after it creates the host.
 */
package com.torrerio.imanager.monitor.database.impl;

import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppDBMonitorInfo;
import com.torrerio.imanager.commontypes.MonitoringDatabaseItem;
import com.torrerio.imanager.commontypes.MonitoringDatabases;
import com.torrerio.imanager.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixHostInterfaceType;
import com.torrerio.imanager.commontypes.ZabbixItemDataType;
import com.torrerio.imanager.commontypes.ZabbixItemType;
import com.torrerio.imanager.commontypes.ZabbixItemValueType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.components.MonitoringComponent;
import com.torrerio.imanager.dao.DatabaseDao;

import java.io.IOException;
import java.util.List;

public class DatabaseMonitorItemBuilder {
    private MonitoringComponent monitoringComponent;

    private MonitoringDatabases databases;

    private DatabaseDao databaseDao;

    public void setMonitoringComponent(MonitoringComponent monitoringComponent) {
        this.monitoringComponent = monitoringComponent;
    }

    public void setDatabases(MonitoringDatabases databases) {
        this.databases = databases;
    }

    

    /**
     * @param databaseDao the databaseDao to set
     */
    public void setDatabaseDao(DatabaseDao databaseDao) {
        this.databaseDao = databaseDao;
    }

    public void build(AppDBInfo db, String hostId) throws IOException {
        // The template is chosen by db.type. Its items come back as a raw list, and each element
        // is cast to MonitoringDatabaseItem.
        List items = databases.getDatabaseTemplate(db.type).getItems();
        for (int i = 0; i < items.size(); i++) {
            MonitoringDatabaseItem item = (MonitoringDatabaseItem) items.get(i);
            // The template key is a format pattern filled with ip, port, instance, user and passwd
            // in that order. Extra arguments the pattern does not use are ignored.
            String key = String.format(item.getKey(), db.ip, db.port, db.instance, db.user, db.passwd);
            // Item type, data type and value type come from the template's strings through
            // valueof. Polling delay and flexible intervals are taken from the template item.
            monitoringComponent.createItem(item.getBaseName(),
                                           hostId,
                                           key,
                                           getAgentInterfaceId(hostId),
                                           ZabbixItemType.valueof(item.getItemtype()),
                                           ZabbixItemDataType.valueof(item.getDatatype()),
                                           ZabbixItemValueType.valueof(item.getValuetype()),
                                           ZabbixStatus.ENABLE,
                                           item.getDelay(),
                                           item.getDelay_flex());
            
            // 插入数据库
            AppDBMonitorInfo info=new AppDBMonitorInfo();
            // Each created item also gets one row linking the database id to the item's base name
            // and type.
            info.dbid=String.valueOf(db.id);
            info.itemName=item.getBaseName();
            info.type=item.getType();
            
            databaseDao.insertDBMonitor(info);
        }
    }

    /**
     * Returns the id of the first agent interface on the host, or an empty string when it has
     * none.
     */
    private String getAgentInterfaceId(String hostId) throws IOException {
        ZabbixHost host = monitoringComponent.getHost(hostId);
        String interfaceId = "";
        for (int i = 0; i < host.getInterfaces().size(); i++) {
            if (ZabbixHostInterfaceType.AGENT.equals(((ZabbixHostInterface) host.getInterfaces().get(i)).getType())) {
                interfaceId = ((ZabbixHostInterface) host.getInterfaces().get(i)).getInterfaceid();
                break;
            }
        }
        return interfaceId;
    }
}
