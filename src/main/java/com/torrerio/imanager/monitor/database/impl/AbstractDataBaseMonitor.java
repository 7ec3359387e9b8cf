/*
 * Base for database probes. Subclass constructors set the driver class, JDBC URL, credentials and
 * a count query. monitor runs that query over a new connection and returns one value as text,
 * falling back to "0" on any failure.
 */
package com.torrerio.imanager.monitor.database.impl;

import com.torrerio.imanager.commontypes.DBType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class AbstractDataBaseMonitor {
    private static Logger logger = Logger.getLogger(AbstractDataBaseMonitor.class);

    /**
     * Returned for an empty result, a SQL error or a missing driver.
     */
    private String defaultResult = "0";

    

    protected String driverClass;

    protected String url;

    protected String user;

    protected String passwd;

    protected DBType type;

    protected String connectedNumSql;
    

    public String monitor() {
        // An exception from executeSql, such as ClassNotFoundException for a missing driver, is
        // logged and turned into "0".
        String result="";
        try{
            result=executeSql(connectedNumSql);
        }catch(Exception e){
            logger.warn(e.getMessage(),e);
            result=defaultResult;
        }
        return result;
    }

    protected String executeSql(String sql) throws ClassNotFoundException {
        // Loads the driver by name. The login timeout is a static DriverManager setting, so it
        // applies to every connection opened in the process.
        Class.forName(driverClass);
        // 设置登录服务器超时时间
        DriverManager.setLoginTimeout(2);

        // Each call opens and closes its own connection and statement.
        try (Connection da = DriverManager.getConnection(url, user, passwd);
                PreparedStatement statement = da.prepareStatement(sql)) {
            // 设置SQL执行超时时间
            statement.setQueryTimeout(2);
            try (ResultSet result = statement.executeQuery()) {
                
                String value = defaultResult;
                // When several rows come back, the last non-null value wins. A one-column row
                // gives that column. Otherwise the column labelled "value" is used, matched
                // case-insensitively by JDBC, so the MySQL status column Value is picked. Failing
                // that, the last column is used.
                while(result.next()){
                    ResultSetMetaData metaData=result.getMetaData();
                    int columnCount=metaData.getColumnCount();
                    if(columnCount==1){
                        String temp=result.getString(1);
                        if(temp!=null){
                            value=temp;
                        }
                        continue;
                    }
                    int index=1;
                    try{
                        index=result.findColumn("value");
                    }catch(SQLException e){
                        index=metaData.getColumnCount();
                        logger.warn(e.getMessage(),e);
                    }
                    String temp=result.getString(index);
                    if(temp!=null){
                        value=temp;
                    }
                }
                return value;
            }
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
            return defaultResult;
        }
    }
}
