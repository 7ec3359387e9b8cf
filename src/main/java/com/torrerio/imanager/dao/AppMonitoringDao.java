/*
 * Declares storage of applications together with their monitoring items, plus the mapping from
 * application ids to monitoring host ids.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.AppIdHostIdEntry;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;

import java.util.List;

public interface AppMonitoringDao {

    /**
     * 插入应用及其监控项
     */
    void insertAppMonitor(final AppMonitoringInfo monitorInfo);

    /**
     * 删除应用及其监控项
     */
    void deleteAppMonitor(final String[] id);

    /**
     * 根据id查询应用及其监控项
     * 
     * @param appId
     * @return
     */
    AppMonitoringInfo selectAppMonitor(String appId);

    /**
     * Takes the host id as a long but the application id as a string.
     */
    void updateAppHostid(long hostId,  final String appId);

    List<AppIdHostIdEntry> queryHostIds(String[] appIds);

}
