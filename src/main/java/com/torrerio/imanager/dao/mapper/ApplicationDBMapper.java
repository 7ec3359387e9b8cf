package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AppDBInfo;
import com.torrerio.imanager.commontypes.DBIdHostIdEntity;
import com.torrerio.imanager.commontypes.QueryRequestByUser;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Database configs are linked to an app, a host and users. updateDBAppId unbinds them from their
 * app without deleting them.
 */
public interface ApplicationDBMapper {
    /**
     * 获取当前用户的所有数据库配置信息
     * 
     * @param queryRequest 查询请求对象
     * @return List<AppDBInfo>
     */
    List<AppDBInfo> selectDatabases(QueryRequestByUser queryRequest);

    /**
     * Same request as selectDatabases, but returns a count.
     */
    int selectDatabasesCount(QueryRequestByUser queryRequest);

    /**
     * Looks up one config by a String id.
     */
    AppDBInfo selectDatabaseById(String id);

    /**
     * Returns every database config bound to one app.
     */
    List<AppDBInfo> selectDatabasesByAppId(String appId);

    /**
     * 保存修改后的数据，更新修改的数据信息
     * 
     * @param appDBInfo 数据库，宿主机信息和数据
     * @return
     */
    int insertDB(AppDBInfo appDBInfo);

    /***
     * 根据应用id删除对应的数据库配置信息
     * 
     * @param ids
     */
    void deleteDatabasesByAppIds(String[] ids);

    /***
     * 通过id列表，删除数据库配置
     * 
     * @param ids
     */
    void deleteDatabasesById(String[] ids);

    /***
     * 更新宿主机id
     * 
     * @param id
     * @param hostId
     */
    void updateDBHostId(@Param("id") String id, @Param("hostid") String hostId);

    /***
     * 查询配置信息对应的宿主机id
     * 
     * @param ids
     * @return
     */
    List<DBIdHostIdEntity> selectHostIds(String[] ids);

    /**
     * 根据Ip及端口查找数据库个数
     * 
     * @param ip IP地址
     * @param port 端口
     * @return
     */
    int selectDatabasesByIPAndPort(@Param("ip") String ip, @Param("port") String port);

    /**
     * The map keys must match what the mapped insert reads.
     */
    void insertUserDB(Map<String, Object> mapDB);

    /**
     * Removes user links for the given ids. Deleting the configs themselves is the separate
     * deleteDatabasesById.
     */
    void deleteUserDB(String[] ids);

    /**
     * 数据库id和appid解绑
     * 
     * @param ids
     */
    void updateDBAppId(String[] ids);
}
