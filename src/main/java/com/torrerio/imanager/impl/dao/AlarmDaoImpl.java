/*
 * Data access for application alarms, built from mappers for app alarms, a per-trigger alarm info
 * table, alarm triggers, alarm history, applications and web scenarios. The alarm info table holds
 * the triggered flag and trigger times. Alarms link to the other tables through their triggerid,
 * so inserting or deleting alarms also adds or removes the matching alarm info rows. The trigger
 * query methods return trigger ids from the trigger mapper, then narrow them with
 * filterEnabledTriggerIds to ids owned by an enabled alarm or a web scenario. Many methods that
 * take an array return an empty list, or do nothing, when it is null or empty.
 */
package com.torrerio.imanager.impl.dao;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AlarmHistoryInfo;
import com.torrerio.imanager.commontypes.AlarmInfo;
import com.torrerio.imanager.commontypes.AlarmTriggerInfo;
import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.QueryAlarmHistoryRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioWithStatusInfo;
import com.torrerio.imanager.dao.AlarmDao;
import com.torrerio.imanager.dao.mapper.AlarmHistoryMapper;
import com.torrerio.imanager.dao.mapper.AlarmInfoMapper;
import com.torrerio.imanager.dao.mapper.AlarmTriggerMapper;
import com.torrerio.imanager.dao.mapper.AppAlarmMapper;
import com.torrerio.imanager.dao.mapper.ApplicationMapper;
import com.torrerio.imanager.dao.mapper.WebScenarioMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jersey.repackaged.com.google.common.base.Preconditions;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class AlarmDaoImpl implements AlarmDao {

	private ApplicationMapper applicationMapper;

	private AppAlarmMapper appAlarmMapper;

	private AlarmInfoMapper alarmInfoMapper;

	private AlarmTriggerMapper alarmTriggerMapper;

	private AlarmHistoryMapper alarmHistoryMapper;

	private WebScenarioMapper webScenarioMapper;

	public AlarmDaoImpl(AppAlarmMapper appAlarmMapper,ApplicationMapper applicationMapper, AlarmInfoMapper alarmInfoMapper, AlarmTriggerMapper alarmTriggerMapper,AlarmHistoryMapper alarmHistoryMapper, WebScenarioMapper webScenarioMapper) {
		this.appAlarmMapper = appAlarmMapper;
		this.applicationMapper=applicationMapper;
		this.alarmInfoMapper = alarmInfoMapper;
		this.alarmTriggerMapper = alarmTriggerMapper;
		this.alarmHistoryMapper= alarmHistoryMapper;
		this.webScenarioMapper= webScenarioMapper;
	}
	
	/**
	 * The id comes from IdGenerator and is written into the passed alarm, so the caller's object
	 * carries it afterwards. An alarm info row for the same trigger, with triggered false, is
	 * added only when the alarm insert reports at least one row. A zero count throws
	 * IllegalStateException instead of returning an id.
	 */
	@Override
	public long insertAlarm(AppAlarmInfo alarm) {
		long alarmid = IdGenerator.next();
		Preconditions.checkNotNull(alarm);
		alarm.id = alarmid;
		int result = appAlarmMapper.insertAlarm(alarm);
		
		if (result > 0) {
			//插入中间表记录
			AlarmInfo alarmInfo = new AlarmInfo();
			alarmInfo.triggerid = alarm.triggerid;
			alarmInfo.triggered = false;
			alarmInfoMapper.insertAlarmInfo(alarmInfo);
			return alarm.id;
		}
		throw new IllegalStateException();
	}
	
	@Override
	public void updateAlarm(AppAlarmInfo alarm) {
		appAlarmMapper.updateAlarmStatus(alarm);
	}

	/**
	 * Each listed alarm costs two further lookups: one for its triggered flag from the alarm info
	 * table, and one for its application name. The total comes from a separate count query using
	 * the same request.
	 */
	@Override
	public Page<AppAlarmInfo> selectAlarm(QueryRequestByUser request) {
		List<AppAlarmInfo> alarmInfos = appAlarmMapper.selectAlarms(request);
		alarmInfos.stream().forEach(alarm -> {
			AlarmInfo alarmInfo=alarmInfoMapper.selectAlarmInfo(alarm.triggerid);
			alarm.triggered=alarmInfo.triggered;
			alarm.appName = applicationMapper.selectAppNameById(alarm.appid);
		});
		Page<AppAlarmInfo> page = new Page<>();
		page.setList(alarmInfos);
		page.setTotal(appAlarmMapper.selectAlarmsCount(request));
		return page;
	}

	/**
	 * Keeps only the enabled alarms of the given apps whose trigger appears in the triggered ids
	 * from the trigger mapper, preserving alarm order. For example, alarms on t1 and t2 with only
	 * t2 triggered give just the alarm on t2. An empty alarm list is returned as it is.
	 */
	@Override
	public List<AppAlarmInfo> selectTriggeredAlarms(String[] appIds) {
		if(ArrayUtils.isEmpty(appIds))
			return Lists.newArrayList();
		
		List<AppAlarmInfo> alarmInfos = appAlarmMapper.selectEnabledAlarmsByAppIds(appIds);
		if(CollectionUtils.isNotEmpty(alarmInfos)) {
			List<String> triggers=alarmInfos.stream().map(alarm->{
				return alarm.triggerid;
			}).collect(Collectors.toList());
			List<String> alarmTriggerIds = alarmTriggerMapper.selectTriggeredTriggerIds(triggers.stream().toArray(String[]::new));
			return alarmInfos.stream().filter(e -> alarmTriggerIds.contains(e.triggerid)).collect(Collectors.toList());
		}
		return alarmInfos;
	}

	/**
	 * Trigger ids are collected before the alarms are deleted, because they can only be read from
	 * the alarm rows. The alarm info rows for those triggers are removed afterwards.
	 */
	@Override
	public void deleteAlarm(String[] alarmids) {
		List<String> triggers=appAlarmMapper.selectAlarmByIds(alarmids).stream().map(alarm->{
			return alarm.triggerid;
		}).collect(Collectors.toList());
		appAlarmMapper.deleteAlarms(alarmids);
		
		//同时删除中间表数据
		if(CollectionUtils.isNotEmpty(triggers)){
			alarmInfoMapper.deleteAlarmInfos(triggers.stream().toArray(String[]::new));
		}
	}

	/**
	 * Follows the same order as deleteAlarm: the apps' alarms are selected first to gather their
	 * trigger ids, then deleted.
	 */
	@Override
	public void deleteAlarmByAppids(String[] appids) {
		List<String> triggers=appAlarmMapper.selectAlarmsByAppIds(appids).stream().map(alarm->{
			return alarm.triggerid;
		}).collect(Collectors.toList());
		appAlarmMapper.deleteAlarmByAppids(appids);
		
		//同时删除中间表数据
		if(CollectionUtils.isNotEmpty(triggers))
			alarmInfoMapper.deleteAlarmInfos(triggers.stream().toArray(String[]::new));
	}

	/**
	 * Passes the ids and the user id to the mapper in one map, under the keys triggerids and
	 * userId.
	 */
	@Override
	public List<AppAlarmInfo> selectAlarmByTriggerIds(String[] triggerIds,int userid) {
		if(ArrayUtils.isEmpty(triggerIds))
			return Lists.newArrayList();
		Map map=Maps.newHashMap();
		map.put("triggerids", triggerIds);
		map.put("userId", userid);
		return appAlarmMapper.selectAlarmsByTriggerIds(map);
	}
	
	@Override
	public List<String> selectUserTriggerIds(String[] triggerIds,int userid)
	{
		if(ArrayUtils.isEmpty(triggerIds))
			return Lists.newArrayList();
		Map map=Maps.newHashMap();
		map.put("triggerids", triggerIds);
		map.put("userId", userid);
		return appAlarmMapper.selectUserTriggerIds(map);
	}

	@Override
	public List<AppAlarmInfo> selectAlarmByIds(String[] alarmids) {
		return appAlarmMapper.selectAlarmByIds(alarmids);
	}

	@Override
	public AppAlarmInfo selectAlarmById(String alarmId) {
		return appAlarmMapper.selectAlarmById(alarmId);
	}

	/**
	 * Stamps the current epoch milliseconds on the listed triggers' info rows. A null or empty
	 * array skips the update.
	 */
	@Override
	public void updateLastTriggerTime(String[] triggerids) {
		if(ArrayUtils.isNotEmpty(triggerids))
			alarmInfoMapper.updateTriggerTime(System.currentTimeMillis(), triggerids);
	}
	
	@Override
	public void updateFirstTriggerTime(String[] triggerids) {
		if(ArrayUtils.isNotEmpty(triggerids))
			alarmInfoMapper.updateFirstTriggerTime(System.currentTimeMillis(), triggerids);
	}
	
	/**
	 * Writes one history row for each alarm matched by the trigger ids, then one for each web
	 * scenario entry. Each row gets a JSON description and the current time. Returns the ids of
	 * rows whose insert counted at least one, reading each id from the history object after its
	 * insert. The trigger map here has no userId key, unlike selectAlarmByTriggerIds. The web
	 * scenario list is walked even when the trigger array is empty.
	 */
	@Override
	public List<Integer> insertAlarmHistoryByTriggerids(String[] triggerids, List<WebScenarioWithStatusInfo> WebScenarioAlarmInfos) {
		List<Integer> idList=Lists.newArrayList();
		if(ArrayUtils.isNotEmpty(triggerids)){
			Map map=Maps.newHashMap();
			map.put("triggerids", triggerids);
			List<AppAlarmInfo> alarmInfos=appAlarmMapper.selectAlarmsByTriggerIds(map);
			for(int i=0;i<alarmInfos.size();i++){
				AppAlarmInfo alarmInfo=alarmInfos.get(i);
				AlarmHistoryInfo alarmHistoryInfo = new AlarmHistoryInfo();
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("alarmType", alarmInfo.alarmType);
				// The looked-up app name is also stored back on the alarm object before it goes
				// into the description.
				alarmInfo.appName=applicationMapper.selectAppNameById(alarmInfo.appid);
				jsonObject.put("appName", alarmInfo.appName);
				jsonObject.put("seconds", alarmInfo.seconds);
				jsonObject.put("alarmValue", alarmInfo.alarmValue);
				alarmHistoryInfo.description= jsonObject.toJSONString();
				alarmHistoryInfo.triggertime= System.currentTimeMillis();
				int result=alarmHistoryMapper.insertAlarmHistory(alarmHistoryInfo);
				if(result>0){
					idList.add(alarmHistoryInfo.id);
				}
			}
		}
		// Web scenario rows record descriptionKey as errorType, along with the URL name and
		// address, the actual status and the expected status code.
		for(int i=0;i<WebScenarioAlarmInfos.size();i++){
			AlarmHistoryInfo alarmHistoryInfo = new AlarmHistoryInfo();
			WebScenarioWithStatusInfo webScenarioWithStatusInfo =WebScenarioAlarmInfos.get(i);
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("errorType", webScenarioWithStatusInfo.descriptionKey);
			jsonObject.put("urlName", webScenarioWithStatusInfo.webScenarioInfo.name);
			jsonObject.put("urlAddress", webScenarioWithStatusInfo.webScenarioInfo.url);
			jsonObject.put("actualStatus", webScenarioWithStatusInfo.status);
			jsonObject.put("expectedCode", webScenarioWithStatusInfo.webScenarioInfo.statusCode);
			alarmHistoryInfo.description= jsonObject.toJSONString();
			alarmHistoryInfo.triggertime= System.currentTimeMillis();
			int count = alarmHistoryMapper.insertAlarmHistory(alarmHistoryInfo);
			if(count>0){
				idList.add(alarmHistoryInfo.id);
			}
		}
		return idList;
	}
	
	@Override
	public Page<AlarmHistoryInfo> selectAlarmHistory(QueryAlarmHistoryRequest request) {
		List<AlarmHistoryInfo> alarmHistoryInfos = alarmHistoryMapper.selectAlarmHistorys(request);
		Page<AlarmHistoryInfo> page = new Page<>();
		page.setList(alarmHistoryInfos);
		page.setTotal(alarmHistoryMapper.selectAlarmHistorysCount(request));
		return page;
	}

	@Override
	public List<String> getAvailableTriggerIds() {
		return alarmTriggerMapper.getAvailableTriggerIds();
	}
	
	/**
	 * Narrows the mapper's newly triggered ids to those owned by an enabled alarm or a web
	 * scenario.
	 */
	@Override
	public List<String> getNewTriggeredTriggerids(String[] triggerids) {
		if (ArrayUtils.isEmpty(triggerids))
			return Lists.newArrayList();
		
		List<String> dbtreggerids = alarmTriggerMapper.selectNewTriggeredTreggerIds(triggerids);
		return filterEnabledTriggerIds(dbtreggerids);
	}

	/**
	 * Applies the same filtering to recovered triggers. The input array is passed to the mapper
	 * without an emptiness check.
	 */
	@Override
	public List<String> getRecoverTriggerids(String[] triggerids) {
		List<String> dbtriggerids = alarmTriggerMapper.selectRecoverTriggerIds(triggerids);
		return filterEnabledTriggerIds(dbtriggerids);
	}
	
	/**
	 * Sets triggered to false on the info rows. resetTriggeredStatus does the same, but without
	 * the empty check.
	 */
	@Override
	public void updateRecoverAlarmByTriggerIds(String[] triggerids) {
		if (ArrayUtils.isNotEmpty(triggerids))
			alarmInfoMapper.updateTriggerStatus(false, triggerids);
	}

	/**
	 * Passes the current time along with the ids to the mapper, then filters the result like the
	 * other trigger queries.
	 */
	@Override
	public List<String> getUpSilcenseTimeTriggerids(String[] triggerids) {
		if (ArrayUtils.isEmpty(triggerids))
			return Lists.newArrayList();

		List<String> dbtriggerids = alarmTriggerMapper.selectUpSilcenseTimeTriggerIds(System.currentTimeMillis(), triggerids);
		return filterEnabledTriggerIds(dbtriggerids);
	}

	/**
	 * Keeps an id if it is among the enabled alarm trigger ids or the web scenario trigger ids, in
	 * input order. For example, input t1, t2, t3 with an enabled alarm on t1 and a web scenario on
	 * t3 yields t1, t3. Null or empty input gives an empty list without querying.
	 */
	private List<String> filterEnabledTriggerIds(List<String> triggerids) {
		List<String> filterTriggerids=Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(triggerids)){
			String[] triggers=triggerids.stream().toArray(String[]::new);
			List<String> triggerlists =appAlarmMapper.selectEnabledTriggerIds(triggers);
			List<String> webScenariotriggerlist =webScenarioMapper.selectTriggerIds(triggers);
			filterTriggerids =triggerids.stream().filter(trigger -> triggerlists.contains(trigger) || webScenariotriggerlist.contains(trigger)).collect(Collectors.toList());
		}
		return filterTriggerids;
	}

	@Override
	public AlarmTriggerInfo getAlarmTriggerInfo(String triggerid) {
		return alarmTriggerMapper.selectAlarmTrigger(triggerid);
	}

	@Override
	public void resetTriggeredStatus(String[] triggerids) {
		alarmInfoMapper.updateTriggerStatus(false, triggerids);
	}

}
