/*
 * Declares a MyBatis-style mapper for app monitoring records: inserting them, updating the host id
 * or template name, deleting by app ids, reading one by app id, and listing app-to-host id pairs.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AppIdHostIdEntry;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;

import java.util.List;

/**
 * Marking whether an app has an agent takes an ApplicationInfo, whereas the other updates here
 * take AppMonitoringInfo.
 */
public interface AppMonitoringMapper {
    /** 插入应用监控对象 */
    public void insertAppMonitoring(AppMonitoringInfo appMonitoringInfo);

    /** 更新应用的宿主机对象id */
    public void updateAppHostid(AppMonitoringInfo appMonitoringInfo);

    /** 更新应用监控模板名称 */
    public void updateAppTemplateName(AppMonitoringInfo appMonitoringInfo);

    /** 删除应用id */
    public void deleteAppMonitoring(String[] appIds);

    /** 通过应用id获取应用监控 */
    public AppMonitoringInfo selectAppMonitoringbyAppid(String appId);

    /**
     * 获取appid和宿主机id的对象列表.
     * 
     * @param appIds 应用id
     * @return 应用和宿主机ID的列表
     */
    List<AppIdHostIdEntry> queryHostIds(String[] appIds);

    /** 标记一个应用在宿主机上是否安装了探针 */
    public int updateAppHasAgent(ApplicationInfo entry);
}
