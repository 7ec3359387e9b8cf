/*
 * MySQL connection-count probe: builds a jdbc:mysql URL from ip, port and instance, loads the
 * MariaDB driver, and reads Threads_connected.
 */
package com.torrerio.imanager.monitor.database.impl;

import com.torrerio.imanager.commontypes.DBType;

public class MysqlMonitor extends AbstractDataBaseMonitor{
    public MysqlMonitor(String ip,String port,String instance,String user,String passwd){
        url="jdbc:mysql://"+ip+":"+port+"/"+instance;
        this.user=user;
        this.passwd=passwd;
        driverClass="org.mariadb.jdbc.Driver";
        type=DBType.Mysql;
        connectedNumSql = "show status like '%Threads_connected%'";
    }
}
