package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.AppDBMonitorInfo;
import com.torrerio.imanager.commontypes.DBIdHostIdEntity;
import com.torrerio.imanager.commontypes.QueryRequestByUser;

import java.util.List;

/**
 * Databases and their monitors. Ids are strings on most methods; insertDatabase returns a long id.
 */
public interface DatabaseDao {

    /**
     * 创建一个数据库监控
     * 
     * @param dbMonitorInfo
     *            AppDBMonitorInfo
     */
    public void insertDBMonitor(AppDBMonitorInfo dbMonitorInfo);

    /**
     * 查询数据库监控
     * 
     * @param id
     *            String
     * @return List<AppDBMonitorInfo>
     */
    public List<AppDBMonitorInfo> selectDBMonitorByDBid(String id);

    /**
     * 删除数据库监控
     * 
     * @param id
     *            String[]
     */
    public void deleteDBMonitor(String[] id);

    /**
     * 搜索数据库
     * 
     * @param query
     *            QueryRequestByUser
     * @return Page<AppDBInfo>
     */
    public Page<AppDBInfo> queryDatabases(QueryRequestByUser query);

    /**
     * 搜索数据库
     * 
     * @param dbId
     *            dbId
     * @return AppDBInfo
     */
    public AppDBInfo selectDatabaseById(String dbId);

    /**
     * hostId is passed as a String here.
     */
    public void updateDatabaseHostId(String dbId, String hostId);

    /**
     * 插入一个数据库
     * 
     * @param dbInfo
     *            AppDBInfo
     */
    public long insertDatabase(AppDBInfo dbInfo);

    /**
     * 删除数据库
     * 
     * @param id
     *            String[]
     */
    public void deleteDatabases(String[] id);

    /**
     * Returns dbId and hostId pairs for the given database ids.
     */
    public List<DBIdHostIdEntity> selectHostIds(String[] id);

    /**
     * 检查数据库唯一性
     * 
     * @param dbUrl
     *            String
     * @param dbType
     *            String
     * @return boolean
     */
    public boolean checkExist(String dbUrl, String dbType);

    /**
     * Argument order is dbId then userId, the reverse of insertUserApp and insertUserAppSet.
     */
    public void insertUserDB(long dbId, int userId);
    
    public void updateDatabaseAppId(String[] dbIds);
}
