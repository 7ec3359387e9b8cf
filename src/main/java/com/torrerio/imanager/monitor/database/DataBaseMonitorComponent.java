/*
 * Contract for putting a database under monitoring, which returns its Zabbix host id, and for
 * removing it by that id.
 */
package com.torrerio.imanager.monitor.database;

import com.torrerio.imanager.commontypes.AppDBInfo;

import java.io.IOException;

public interface DataBaseMonitorComponent {
    String addDataBaseMonitor(AppDBInfo appDBInfo) throws IOException;
    
    void removeDataBaseMonitor(String dbHostId) throws IOException;
}
