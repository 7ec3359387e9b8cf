package com.torrerio.imanager.dao.mapper;

import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;

import java.util.List;

/**
 * App records. selectProjectIds returns a single String, not a list.
 */
public interface AppMapper {
    /**
     * 选择应用.
     * 
     * @param ids 应用id列表
     * @return List<AppInfo>
     */
    List<AppInfo> selectAppsByIds(String[] ids);

    /**
     * 选择应用.
     * 
     * @param queryRequest 应用查询请求对象
     * @return List<AppInfo>
     */
    List<AppInfo> selectApps(QueryRequest queryRequest);

    /**
     * Same request as selectApps, but returns a count.
     */
    int selectAppsCount(QueryRequest queryRequest);

    /** 获取未分配的应用列表. */
    List<AppInfo> selectUnassignedApps();

    /** 增加应用. */
    int insertApp(AppInfo app);

    /** 更新应用. */
    int updateApp(AppInfo app);

    /** 删除应用. */
    int deleteApps(String[] ids);

    /** 获取应用项目id列表 */
    String selectProjectIds();
}
