package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;

import java.util.List;

/**
 * App records. Parameters named groupInfo carry AppInfo values, and batch deletes and lookups take
 * id arrays.
 */
public interface AppDao {

    /**
     * 添加一个app
     *
     * @param groupInfo
     *            AppInfo
     * @return int
     */
    public int insertApp(AppInfo groupInfo);

    /**
     * 查询app
     * 
     * @param query
     *            QueryRequest
     * @return Page<AppInfo>
     */
    public Page<AppInfo> selectApps(QueryRequest query);

    /**
     * 搜索未分配的app
     * 
     * @return List<AppInfo>
     */
    public List<AppInfo> selectUnassignedApps();

    /**
     * 更新app
     *
     * @param groupInfo
     *            AppInfo
     */
    public void updateApp(AppInfo groupInfo);

    /**
     * 删除app
     * 
     * @param id
     *            String[]
     */
    public void delete(String[] id);

    /**
     * Batch lookup by ids as a plain list, not a page.
     */
    public List<AppInfo> selectAppsByIds(final String[] id);

}
