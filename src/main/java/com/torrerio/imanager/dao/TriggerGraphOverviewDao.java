/*
 * Declares access to trigger overview rows: listing all of them or those for one user, inserting
 * one row per app, removing by app ids, and mapping app ids to trigger ids or group info.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.AppIdAndGroupDto;
import com.torrerio.imanager.commontypes.TriggerGraphOverviewDto;
import com.torrerio.imanager.commontypes.TriggerOverviewElement;

import java.util.List;

public interface TriggerGraphOverviewDao {
    public List<TriggerGraphOverviewDto> queryAll();

    public void removeByAppIds(long[] ids);

    public List<TriggerGraphOverviewDto> queryByUserId(long userId);

    /**
     * Stores one row that ties an app id and name to an app set id and a trigger type.
     */
    public void insert(long appId, String appName, long appsetId, TriggerOverviewElement.TriggerType type);

    /**
     * 通过appid 获取对应的绑定建筑单体触发器数据
     * 
     * @param appids
     * @return
     */
    public long[] getTriggerIds(long[] appids);

    /**
     * 通过appid获取对应的组信息
     * 
     * @param appids
     * @return
     */
    public List<AppIdAndGroupDto> getGroupInfos(List<Long> appids);


    /**
     * Takes trigger ids as strings, while the other lookups here take numeric app ids.
     */
    public List<TriggerGraphOverviewDto> selectTriggeredAlarmElement(List<String> availableTriggerIds);

}
