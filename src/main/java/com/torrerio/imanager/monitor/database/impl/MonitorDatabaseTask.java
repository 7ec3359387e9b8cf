/*
 * Timer task that, on each run, loads every database from DatabaseDao and hands one job per
 * database to an executor. Each job measures the connection count with MysqlMonitor or
 * OracleMonitor and pushes it, with the sender protocol, to the Zabbix host stored for that
 * database under key database.connectnum. run absorbs exceptions so the timer keeps firing.
 */
package com.torrerio.imanager.monitor.database.impl;

import com.torrerio.common.base.NamedThreadFactory;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.DBType;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.dao.DatabaseDao;
import com.torrerio.imanager.zabbix.Zabbix;

import io.github.hengyunabc.zabbix.sender.DataObject;
import io.github.hengyunabc.zabbix.sender.ZabbixSender;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MonitorDatabaseTask extends TimerTask {
    private static Logger logger = Logger.getLogger(MonitorDatabaseTask.class);

    /**
     * Defaults to a cached pool of named threads; setExecutorService replaces it.
     */
    private ExecutorService executor;

    private DatabaseDao databaseDao;

    private String zabbixHost;

    private int zabbixPort = 10051;

    private Zabbix zabbix;

    public MonitorDatabaseTask() {
        executor = Executors.newCachedThreadPool(new NamedThreadFactory("MonitorDatabaseTask"));
    }

    /**
     * @param databaseDao the databaseDao to set
     */
    public void setDatabaseDao(DatabaseDao databaseDao) {
        this.databaseDao = databaseDao;
    }

    /**
     * @param zabbixHost the zabbixHost to set
     */
    public void setZabbixHost(String zabbixHost) {
        this.zabbixHost = zabbixHost;
    }

    /**
     * @param zabbixPort the zabbixPort to set
     */
    public void setZabbixPort(int zabbixPort) {
        this.zabbixPort = zabbixPort;
    }

    /**
     * @param zabbix the zabbix to set
     */
    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executor = executorService;
    }

    /**
     * 执行业务
     * 
     * @throws InterruptedException
     */
    public void process() throws InterruptedException {
        QueryRequestByUser requestFormOwner = new QueryRequestByUser();
        // pageSize -1 is sent, and every entry in the returned page is processed.
        requestFormOwner.pageSize=-1;
        Page databases = databaseDao.queryDatabases(requestFormOwner);
        for (int i = 0; i < databases.getList().size(); i++) {
            AppDBInfo dbInfo = (AppDBInfo) databases.getList().get(i);
            // Each job captures its own dbInfo, so jobs running in parallel do not share state.
            Runnable runnable = () -> {
                AbstractDataBaseMonitor monitor = null;
                // Database types other than Mysql and Oracle leave monitor null, and "0" is sent
                // for them.
                if (DBType.Mysql.equals(dbInfo.type)) {
                    monitor = new MysqlMonitor(dbInfo.ip, dbInfo.port, dbInfo.instance, dbInfo.user, dbInfo.passwd);
                } else if (DBType.Oracle.equals(dbInfo.type)) {
                    monitor = new OracleMonitor(dbInfo.ip, dbInfo.port, dbInfo.instance, dbInfo.user, dbInfo.passwd);
                }

                try {
                    // The Zabbix host name is resolved from the stored host id on every run, and a
                    // new sender is created per job.
                    String host = zabbix.getHost(dbInfo.hostid).getHost();
                    ZabbixSender sender = new ZabbixSender(zabbixHost, zabbixPort);
                    DataObject dataObject = new DataObject();
                    dataObject.setHost(host);
                    dataObject.setKey("database.connectnum");
                    String value = "0";
                    if (monitor != null) {
                        value = monitor.monitor();
                    }
                    dataObject.setValue(value);
                    dataObject.setClock(System.currentTimeMillis() / 1000);
                    // The send result is not checked. Any failure in this job is logged by message
                    // only and does not affect the other jobs.
                    sender.send(dataObject);
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                }

            };
            executor.execute(runnable);
        }
        // Holds the timer thread here for up to 30 seconds before this run returns.
        executor.awaitTermination(30, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        try {
            // Exceptions are logged, not thrown, so the Timer thread is not cancelled.
            process();
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }

    }

}
