/*
 * Handles database records and their monitor entries through two mappers: one for database rows
 * and user links, one for monitoring. Paged queries attach each database's monitor list before
 * returning. Deleting databases clears monitors first, then the database rows, then the user
 * links. Inserts assign a generated id and return -1 when no row is written.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Maps;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppDBMonitorInfo;
import com.torrerio.imanager.commontypes.DBIdHostIdEntity;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.dao.DatabaseDao;
import com.torrerio.imanager.dao.mapper.ApplicationDBMapper;
import com.torrerio.imanager.dao.mapper.DBMonitoringMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class DatabaseDaoImpl implements DatabaseDao {

    private ApplicationDBMapper applicationDbMapper;
    private DBMonitoringMapper dbMonitoringMapper;

    public DatabaseDaoImpl(ApplicationDBMapper paramdbMapper, DBMonitoringMapper paramdbMonitoringmapper) {
        this.applicationDbMapper = paramdbMapper;
        this.dbMonitoringMapper = paramdbMonitoringmapper;
    }

    @Override
    public void insertDBMonitor(AppDBMonitorInfo appDBMonitorInfo) {
        dbMonitoringMapper.insertDBMonitor(appDBMonitorInfo);
    }

    @Override
    public List<AppDBMonitorInfo> selectDBMonitorByDBid(String dbId) {
        return dbMonitoringMapper.selectDBMonitorByDBid(dbId);
    }

    @Override
    public void deleteDBMonitor(String[] dbIds) {
        // Null or empty ids issue no delete.
        if (ArrayUtils.isNotEmpty(dbIds))
            dbMonitoringMapper.deleteDBMonitorByDBIds(dbIds);
    }

    @Override
    public Page<AppDBInfo> queryDatabases(QueryRequestByUser request) {

        List<AppDBInfo> appDBInfos = applicationDbMapper.selectDatabases(request);
        // One monitor query runs per database on the page, so n rows cost n extra mapper calls
        // plus the count query.
        for (int i = 0; i < appDBInfos.size(); i++) {
            appDBInfos.get(i).monitorInfos = dbMonitoringMapper.selectDBMonitorByDBid(String.valueOf(appDBInfos.get(i).id));
        }
        Page<AppDBInfo> pageInfos = new Page<>();
        pageInfos.setList(appDBInfos);
        pageInfos.setTotal(applicationDbMapper.selectDatabasesCount(request));
        return pageInfos;
    }

    @Override
    public AppDBInfo selectDatabaseById(String id) {
        AppDBInfo appDBInfo = applicationDbMapper.selectDatabaseById(id);
        // The monitor list is looked up with the same id string used to load the database.
        appDBInfo.monitorInfos = dbMonitoringMapper.selectDBMonitorByDBid(id);
        return appDBInfo;

    }

    @Override
    public void updateDatabaseHostId(String id, String hostId) {
        Map<String, String> map = Maps.newHashMap();
        map.put("id", id);
        map.put("hostid", hostId);
        // The mapper receives the id and host id as two separate arguments.
        applicationDbMapper.updateDBHostId(id, hostId);
    }

    @Override
    public long insertDatabase(AppDBInfo dbInfo) {
        // The id is set on the passed object. Success returns it, and zero inserted rows return
        // -1.
        dbInfo.id = IdGenerator.next();
        if (applicationDbMapper.insertDB(dbInfo) > 0) return dbInfo.id;
        else return -1;
    }

    @Override
    public void deleteDatabases(String[] dbIds) {
        // Monitor entries are removed first, then database rows, then user-to-database links. All
        // three calls receive the array as given.
        dbMonitoringMapper.deleteDBMonitorByDBIds(dbIds);
        applicationDbMapper.deleteDatabasesById(dbIds);
        applicationDbMapper.deleteUserDB( dbIds );
    }

    @Override
    public List<DBIdHostIdEntity> selectHostIds(String[] ids) {
        // Null or empty ids give null rather than an empty list, so callers must check for null.
        return ArrayUtils.isEmpty(ids) ? null : applicationDbMapper.selectHostIds(ids);
    }

    @Override
    public boolean checkExist(String dbIp, String dbPort) {
        // True when the mapper counts at least one database at that IP and port.
        return (applicationDbMapper.selectDatabasesByIPAndPort(dbIp, dbPort)) > 0;
    }

    @Override
    public void insertUserDB(long id, int userID) {
        // The map holds an Integer under "userId" and a Long under "dbId", so its value type is
        // Object.
        Map<String, Object> map = Maps.newHashMap();
        map.put("userId", userID);
        map.put("dbId", id);
        applicationDbMapper.insertUserDB(map);
    }

    @Override
    public void updateDatabaseAppId(String[] ids) {
        // The ids array reaches the mapper unchanged.
        applicationDbMapper.updateDBAppId(ids);
    }

}
