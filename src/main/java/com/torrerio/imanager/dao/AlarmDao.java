/*
 * Declares persistence for alarms: creating, updating, paging, fetching and deleting alarm
 * records, and tracking the triggers behind them. Trigger-related calls take arrays of trigger ids
 * and either return id lists or update trigger times and statuses in bulk, and alarm history is
 * written per trigger id with scenario status data and read back in pages.
 */
package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AlarmHistoryInfo;
import com.torrerio.imanager.commontypes.AlarmTriggerInfo;
import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.QueryAlarmHistoryRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioWithStatusInfo;

import java.util.List;

public interface AlarmDao {

	/**
	 * 创建一个告警
	 *
	 * @param alarmInfo
	 *            AppAlarmInfo
	 * @return long
	 */
	public long insertAlarm(AppAlarmInfo alarmInfo);

	/**
	 * Returns nothing, so callers get no count of rows changed.
	 */
	public void updateAlarm(AppAlarmInfo info);

	/**
	 * 查询告警信息
	 *
	 * @param query
	 *            QueryRequestByUser
	 */
	public Page<AppAlarmInfo> selectAlarm(QueryRequestByUser query);

	/**
	 *
	 * @param ids
	 *            String[]
	 * @return List<AppAlarmInfo>
	 */
	public List<AppAlarmInfo> selectAlarmByIds(String[] ids);

	/**
	 *
	 * @param id
	 *            String
	 * @return AppAlarmInfo
	 */
	public AppAlarmInfo selectAlarmById(String id);

	/**
	 * 删除创建的告警
	 *
	 * @param id
	 *            String[]
	 */
	public void deleteAlarm(String[] id);

	/**
	 * 根据appids 删除告警
	 * 
	 * @param appIdList
	 */
	public void deleteAlarmByAppids(final String[] appIdList);

	/**
	 * Also narrows by a numeric user id, as selectUserTriggerIds does.
	 */
	List<AppAlarmInfo> selectAlarmByTriggerIds(final String[] triggerIds, final int userId);

	/**
	 * 更新last触发时间
	 */
	public void updateLastTriggerTime(final String[] triggerIds);

	/**
	 * 更新firstTrigger时间
	 * 
	 */
	public void updateFirstTriggerTime(final String[] triggerIds);

	/**
	 * 保存历史记录
	 * 
	 * @param triggerIds
	 * @param infoList
	 */
	List<Integer> insertAlarmHistoryByTriggerids(final String[] triggerIds,
			final List<WebScenarioWithStatusInfo> infoList);

	public Page<AlarmHistoryInfo> selectAlarmHistory(QueryAlarmHistoryRequest query);

	List<AppAlarmInfo> selectTriggeredAlarms(final String[] triggerId);

	/**
	 * Takes no arguments, unlike the other trigger lookups, which filter a given id array.
	 */
	List<String> getAvailableTriggerIds();

	List<String> getNewTriggeredTriggerids(final String[] triggerids);

	List<String> getRecoverTriggerids(final String[] triggerids);

	void updateRecoverAlarmByTriggerIds(final String[] triggerids);

	List<String> getUpSilcenseTimeTriggerids(final String[] triggerids);

	/**
	 * Single-id lookup returning one AlarmTriggerInfo rather than a list.
	 */
	AlarmTriggerInfo getAlarmTriggerInfo(final String triggerid);

	void resetTriggeredStatus(final String[] upSilentTriggerids);

	/**
	 * Also scoped by user id, returning id strings instead of alarm objects.
	 */
	List<String> selectUserTriggerIds(final String[] triggerIds, final int userId);

}
