package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AppDBMonitorInfo;

import java.util.List;

/**
 * Monitoring rows are keyed by database id.
 */
public interface DBMonitoringMapper {
    /**
     * 数据库监控数据库中添加监控数据
     * 
     * @param appDBMonitorInfo 数据库监控数据
     * @return int
     */
    int insertDBMonitor(AppDBMonitorInfo appDBMonitorInfo);

    /**
     * Returns every monitoring row for one database id.
     */
    List<AppDBMonitorInfo> selectDBMonitorByDBid(String databaseid);

    /***
     * 根据数据库id清空对应的监控数据库
     * 
     * @param databaseids
     * @return
     */
    int deleteDBMonitorByDBIds(String[] databaseids);
}
