package com.torrerio.imanager.dao.mapper;

import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Application records. App ids are mostly Strings, but insertUserApp takes a long.
 */
public interface ApplicationMapper {
    /**
     * 选择应用
     * 
     * @param ids 应用id
     * @return List<ApplicationInfo>
     */
    List<ApplicationInfo> selectAppsByIds(String[] ids);

    /**
     * 根据应用id获取应用对象
     * 
     * @param appId 应用id
     * @return 应用对象
     */
    ApplicationInfo selectAppById(String appId);


    /**
     * 获取该用户能够访问的应用列表
     * 
     * @param queryRequest 应用查询请求对象
     * @return List<ApplicationInfo>
     */
    List<ApplicationInfo> selectApps(QueryApplicationRequest queryRequest);

    /**
     * Takes the base QueryRequest, while selectApps takes QueryApplicationRequest.
     */
    int selectAppsCount(QueryRequest queryRequest);

    /**
     * 增加应用
     * 
     * @param app 应用对象
     * @return
     */
    int insertApp(ApplicationInfo app);

    /**
     * 删除应用
     * 
     * @param ids 应用id列表
     * @return int
     */
    int deleteApps(String[] ids);

    /** 更新应用地址. */
    void updateAppAddress(Map<String, String> map);

    /**
     * The user id is an int and the app id a long here.
     */
    void insertUserApp(@Param("userId") int userId, @Param("appId") long appId);

    /***
     * 删除用户相关的应用数据
     * 
     * @param ids 应用id集合
     */
    void deleteUserApps(String[] ids);

    /***
     * 获取所有可访问应用的数据
     * 
     * @param queryRequest
     * @return
     */
    List<ApplicationInfo> selectAllApps(QueryApplicationRequest queryRequest);

    /***
     * 获取当前可访问应用的个数
     * 
     * @param queryRequest
     * @return
     */
    int selectAllAppsCount(QueryApplicationRequest queryRequest);

    /**
     * 根据应用id查询所属应用的用户id
     * 
     * @param appId
     * @return
     */
    String selectUserIdByAppId(String appId);

    /***
     * 根据应用名获取应用id
     * 
     * @param appName
     * @return
     */
    String selectAppIdByAppName(String appName);

    /** 通过应用id获取应用对象 */
    ApplicationInfo justGetAppInfoByAppId(String appid);

    /**
     * Counts apps registered under one IP.
     */
    int getAppCountByIP(String ip);

    /**
     * Returns only the app name for a String app id.
     */
    String selectAppNameById(String appId);
}
