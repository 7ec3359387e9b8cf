/*
 * Declares persistence for applications and their links to users, keyed mostly by string ids while
 * inserts return numeric ids.
 */
package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;

import java.util.List;

public interface ApplicationDao {

    /**
     * 添加一个app
     *
     * @param appInfo
     *            ApplicationInfo
     * @return long
     */
    public long insertApp(ApplicationInfo appInfo);

    /**
     * Takes the numeric id as returned by insertApp, with an int user id.
     */
    public void insertUserApp(int userId, long appId);

    public void updateAppHasAgent(String appId);

    /**
     * 搜索App
     * 
     * @param query
     *            QueryApplicationRequest
     * @return Page<ApplicationInfo>
     */
    public Page<ApplicationInfo> selectApps(QueryApplicationRequest query);

    public Page<ApplicationInfo> selectAllApps(QueryApplicationRequest query);

    /**
     * 删除App
     * 
     * @param id
     *            String[]
     */
    public void delete(String[] id);

    public List<ApplicationInfo> selectAppsByIds(String[] id);

    /**
     * Returns AppMonitoringInfo, not ApplicationInfo, for a single id.
     */
    public AppMonitoringInfo selectAppById(String appId);

    public void updateAppAddress(final String appId, final String address);

    /**
     * Returns the user id as a string.
     */
    public String getUserIdByAppId(final String appId);

    public String getAppIdByAppName(final String appName);
    
    
    /**
     * Returns the plain ApplicationInfo for one id, unlike selectAppById.
     */
    public ApplicationInfo justGetAppInfoByAppId(final String appId);
    
    public boolean checkAppIP(String ip);

}
