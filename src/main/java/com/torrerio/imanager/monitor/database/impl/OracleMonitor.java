/*
 * Oracle connection-count probe: uses a thin URL in ip:port:instance form and counts the rows in
 * v$session whose username is set.
 */
package com.torrerio.imanager.monitor.database.impl;

import com.torrerio.imanager.commontypes.DBType;

public class OracleMonitor extends AbstractDataBaseMonitor{
    public OracleMonitor(String ip,String port,String instance,String user,String passwd){
        url="jdbc:oracle:thin:@"+ip+":"+port+":"+instance;
        this.user=user;
        this.passwd=passwd;
        driverClass="oracle.jdbc.driver.OracleDriver";
        type=DBType.Oracle;
        // 连接数量sql
        this.connectedNumSql="select count(*) from v$session where username is not null";
    }
}
