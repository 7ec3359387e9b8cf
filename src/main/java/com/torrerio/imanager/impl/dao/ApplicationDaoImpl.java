/*
 * Manages application records and builds detailed views of them from five mappers: applications,
 * their databases, database monitors, application monitoring and users. Queries first fetch
 * application rows. For each row they then attach its databases with their monitor lists, a
 * monitored flag derived from the monitoring host id, and the owner's name, resolved through the
 * user id linked to the application. Inserts assign a generated id, and deletes remove user links
 * before application rows.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.mapper.AppMonitoringMapper;
import com.torrerio.imanager.dao.mapper.ApplicationDBMapper;
import com.torrerio.imanager.dao.mapper.ApplicationMapper;
import com.torrerio.imanager.dao.mapper.DBMonitoringMapper;
import com.torrerio.imanager.dao.mapper.UserMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ApplicationDaoImpl implements ApplicationDao {

    /**
     * Each mapper is supplied once through the constructor and shared by every method.
     */
    private ApplicationMapper applicationMapper;
    private ApplicationDBMapper applicationDbMapper;
    private DBMonitoringMapper dbMonitoringMapper;
    private AppMonitoringMapper appMonitoringMapper;
    private UserMapper userMapper;

    public ApplicationDaoImpl(ApplicationMapper paramMapper, ApplicationDBMapper paramDBMapper
            , DBMonitoringMapper paramDBMonitoringMapper, AppMonitoringMapper paramAppMonitoringMapper, UserMapper paramUserMapper) {
        applicationMapper = paramMapper;
        applicationDbMapper = paramDBMapper;
        dbMonitoringMapper = paramDBMonitoringMapper;
        appMonitoringMapper = paramAppMonitoringMapper;
        userMapper = paramUserMapper;
    }

    @Override
    public long insertApp(ApplicationInfo info) {
        // A null info fails with a NullPointerException before any id is generated.
        Preconditions.checkNotNull(info);
        // The id is assigned on the passed object itself, so the caller's instance carries the new
        // id after the call.
        info.id = IdGenerator.next();
        // If the mapper reports no inserted row, an IllegalStateException is thrown instead of
        // returning an id.
        Preconditions.checkState(applicationMapper.insertApp(info) > 0);
        return info.id;
    }

    @Override
    public void insertUserApp(int userId, long value) {

        applicationMapper.insertUserApp(userId, value);
    }

    @Override
    public void updateAppHasAgent(String id) {

        AppMonitoringInfo appMonitoringInfo = new AppMonitoringInfo();
        // Long.valueOf throws NumberFormatException when id is not a decimal number, and that
        // happens before any mapper call.
        appMonitoringInfo.id = Long.valueOf(id);
        appMonitoringInfo.hasAgent = true;
        appMonitoringMapper.updateAppHasAgent(appMonitoringInfo);

    }

    @Override
    public Page<ApplicationInfo> selectApps(QueryApplicationRequest queryRequest) {

        List<ApplicationInfo> applicationInfos = applicationMapper.selectApps(queryRequest);
        // Details are filled for the fetched rows first. The total then comes from a separate
        // count query for the same request.
        Page<ApplicationInfo> pageInfos = fillApplicationDetails(applicationInfos);
        pageInfos.setTotal(applicationMapper.selectAppsCount(queryRequest));
        return pageInfos;
    }


    @Override
    public Page<ApplicationInfo> selectAllApps(QueryApplicationRequest queryRequest) {

        List<ApplicationInfo> applicationInfos = applicationMapper.selectAllApps(queryRequest);
        Page<ApplicationInfo> pageInfos = fillApplicationDetails(applicationInfos);
        pageInfos.setTotal(applicationMapper.selectAllAppsCount(queryRequest));
        return pageInfos;
    }

    /**
     * Enriches each application in place with its databases, monitor data, monitored flag and
     * owner name, then wraps that same list in a new Page with no total set. For n applications
     * with d databases each, this issues n*(4+d) mapper calls. For example, 10 applications with 2
     * databases each cost 60 calls.
     */
    private Page<ApplicationInfo> fillApplicationDetails(List<ApplicationInfo> applicationInfos) {
        for (int i = 0; i < applicationInfos.size(); i++) {
            List<AppDBInfo> dbs = applicationDbMapper.selectDatabasesByAppId(String.valueOf(applicationInfos.get(i).id));
            for (int j = 0; j < dbs.size(); j++) {
                dbs.get(j).monitorInfos = dbMonitoringMapper.selectDBMonitorByDBid(String.valueOf(dbs.get(j).id));
            }

            AppMonitoringInfo appMonitoringInfo = appMonitoringMapper.selectAppMonitoringbyAppid(String.valueOf(applicationInfos.get(i).id));

            // When no monitoring record exists, isMonitored keeps the value the mapper loaded.
            // Otherwise it is true only for a non-empty host id.
            if (appMonitoringInfo != null) {
                applicationInfos.get(i).isMonitored = StringUtils.isNotEmpty(appMonitoringInfo.hostid);
            }
            applicationInfos.get(i).dbs = dbs;
            // The owner is resolved in two steps: the application mapper gives the linked user id,
            // then the user mapper gives that user's name.
            String userId = applicationMapper.selectUserIdByAppId(String.valueOf(applicationInfos.get(i).id));
            applicationInfos.get(i).owner = userMapper.getUserNameById(userId);
        }
        Page<ApplicationInfo> pageInfos = new Page<>();
        pageInfos.setList(applicationInfos);
        return pageInfos;
    }

    @Override
    public void delete(String[] appsIds) {

        // A null or empty array skips all work, including both deletes.
        if(ArrayUtils.isNotEmpty(appsIds)) {
            List<String> dbs = Lists.newArrayList();
            for( int i=0; i<appsIds.length; i++ ){
                
                // Each application is loaded by id so its database ids can be gathered into dbs
                // before the rows are removed.
                ApplicationInfo info = applicationMapper.selectAppById(appsIds[i]);
                
                if( info.dbs != null ){
                    for( int j=0; j<info.dbs.size(); j++ ){
                        dbs.add( String.valueOf(info.dbs.get(j).id));
                    }            
                }
            }                    
            // User-to-application links are deleted before the application rows themselves.
            applicationMapper.deleteUserApps(appsIds);
            applicationMapper.deleteApps(appsIds);
        }

    }

    @Override
    public List<ApplicationInfo> selectAppsByIds(String[] appIds) {

        // Null or empty ids return a new empty list without querying.
        if(ArrayUtils.isNotEmpty(appIds)) {
            List<ApplicationInfo> applicationInfos = applicationMapper.selectAppsByIds(appIds);


            for (ApplicationInfo appInfo : applicationInfos) {
                AppMonitoringInfo appMonitoringInfo = appMonitoringMapper.selectAppMonitoringbyAppid(String.valueOf(appInfo.id));//查询服务在工作
                // Applications without a monitoring record stay exactly as the mapper loaded them.
                // Databases, owner and monitored flag are filled in only when a record exists.
                if (null == appMonitoringInfo) {
                    continue;
                }
                appInfo.dbs = applicationDbMapper.selectDatabasesByAppId(String.valueOf(appInfo.id));
                for (int i = 0; i < appInfo.dbs.size(); i++) {
                    appInfo.dbs.get(i).monitorInfos = dbMonitoringMapper.selectDBMonitorByDBid(String.valueOf(appInfo.dbs.get(i).id));
                }
                String userId = applicationMapper.selectUserIdByAppId(String.valueOf(appInfo.id));
                appInfo.owner = userMapper.getUserNameById(userId);
                appInfo.isMonitored = StringUtils.isNotEmpty(appMonitoringInfo.hostid);
            }
            return applicationInfos;
        }
        return Lists.newArrayList();
    }

    @Override
    public AppMonitoringInfo selectAppById(String appId) {
        // When there is no monitoring record, null is returned and none of the later lookups run.
        AppMonitoringInfo appMonitoringInfo = appMonitoringMapper.selectAppMonitoringbyAppid(appId);
        if(appMonitoringInfo==null) return appMonitoringInfo;
        // Databases, owner and monitored flag are attached to the monitoring object itself, not to
        // an ApplicationInfo.
        appMonitoringInfo.dbs= applicationDbMapper.selectDatabasesByAppId(appId);
        for(int i=0;i<appMonitoringInfo.dbs.size();i++){
            appMonitoringInfo.dbs.get(i).monitorInfos= dbMonitoringMapper.selectDBMonitorByDBid(String.valueOf(appMonitoringInfo.dbs.get(i).id));
        }
        String userId=applicationMapper.selectUserIdByAppId(appId);
        appMonitoringInfo.owner=userMapper.getUserNameById(userId);
        appMonitoringInfo.isMonitored= StringUtils.isNotEmpty(appMonitoringInfo.hostid);
        return appMonitoringInfo;
    }

    @Override
    public void updateAppAddress(String id, String ipAddress) {

        // The id and the new address reach the mapper in one map, under the keys "id" and
        // "address".
        Map<String, String> map = Maps.newHashMap();
        map.put("id",id);
        map.put("address",ipAddress);
        applicationMapper.updateAppAddress(map);
    }

    @Override
    public String getUserIdByAppId(String appId) {
        return applicationMapper.selectUserIdByAppId(appId);
    }

    @Override
    public String getAppIdByAppName(String appName) {
        return applicationMapper.selectAppIdByAppName(appName);
    }

    @Override
    public ApplicationInfo justGetAppInfoByAppId(String appId) {
        return applicationMapper.justGetAppInfoByAppId(appId);
    }

    @Override
    public boolean checkAppIP(String ipAddress) {
        // Returns true only when no application already uses the address. A count of one or more
        // gives false.
        boolean isUnique = true;
        int count = applicationMapper.getAppCountByIP(ipAddress);
        if( count > 0 ){
            isUnique = false;
        }

        return isUnique;
    }
}
