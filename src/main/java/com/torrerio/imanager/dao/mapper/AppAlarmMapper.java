package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.QueryRequestByUser;

import java.util.List;
import java.util.Map;

/**
 * Some queries take a Map instead of typed parameters. The Map keys must match the names the
 * mapped statements read.
 */
public interface AppAlarmMapper {
    /**
     * 添加告警信息
     * 
     * @param appAlarmInfo 告警信息
     * @return int 更新条目数
     */
    int insertAlarm(AppAlarmInfo appAlarmInfo);

    /**
     * 查询用户告警信息
     * 
     * @param request 用户信息
     * @return List<AppAlarmInfo>
     */
    List<AppAlarmInfo> selectAlarms(QueryRequestByUser request);

    /**
     * Same request as selectAlarms, but returns a count.
     */
    int selectAlarmsCount(QueryRequestByUser request);

    /**
     * 通过triggerIds获取报警信息列表
     * 
     * @param paramMap
     * @return
     */
    List<AppAlarmInfo> selectAlarmsByTriggerIds(Map<String, Object> paramMap);

    /**
     * 删除相关配置及触发会话
     * 
     * @param ids 告警ids
     */
    void deleteAlarms(String[] ids);

    /**
     * 删除应用相关告警配置
     * 
     * @param appIds 应用ids
     */
    void deleteAlarmByAppids(String[] appIds);

    /**
     * 更新告警信息状态
     * 
     * @param appAlarmInfo 告警信息对象
     */
    void updateAlarmStatus(AppAlarmInfo appAlarmInfo);

    /**
     * Looks up one alarm by a String id.
     */
    AppAlarmInfo selectAlarmById(String id);

    List<String> getAvailableTriggerIds();

    /**
     * Takes app ids as a String array, as does selectAlarmsByAppIds.
     */
    List<AppAlarmInfo> selectEnabledAlarmsByAppIds(String[] appids);

    List<AppAlarmInfo> selectAlarmsByAppIds(String[] appIds);

    List<AppAlarmInfo> selectAlarmByIds(String[] alarmids);

    /**
     * Returns trigger ids for the given app ids.
     */
    List<String> selectEnabledTriggerIds(String[] appIds);

    /***
     * 获取用户相关的告警触发器ID列表
     * 
     * @param map
     * @return
     */
    List<String> selectUserTriggerIds(Map<String, Object> map);

}
