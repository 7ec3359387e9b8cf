/*
 * Builds one recovered-alarm notification from trigger IDs. process() takes problem trigger IDs
 * from the base class and asks alarmDao.getRecoverTriggerids which of them to report. It marks
 * those IDs through updateRecoverAlarmByTriggerIds and then turns them into an entity. Application
 * alarms and web scenario alarms for those IDs each become an item with a start time, a shared end
 * time and a localized duration from processTimeFormat. The per-user process(int) builds the same
 * kind of entity, but it skips the enable check and the update call.
 */
package com.torrerio.imanager.notification.impl;

import com.google.common.collect.Lists;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.commontypes.AlarmTriggerInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.impl.resource.Notificationi18nResource;
import com.torrerio.imanager.notification.NotificationCollector;
import com.torrerio.imanager.notification.commontypes.AppRecoveredAlarmItemEntity;
import com.torrerio.imanager.notification.commontypes.NotificationContentType;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;
import com.torrerio.imanager.notification.commontypes.URLRecoveredAlarmItemEntity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RecoveredAlarmCollector extends AbstractCollector implements NotificationCollector {

	/**
	 * Static and shared by every instance and by the default duration formatter; it resolves
	 * localized text from Notificationi18nResource keys.
	 */
	private static MessageConveyor<Notificationi18nResource> messageConveyor = new MessageConveyor<Notificationi18nResource>(Notificationi18nResource.class);
	
	/**
	 * Off by default, so process() returns null until setEnable(true) is called; process(int) does
	 * not read it.
	 */
	private boolean enable = false;
	private String notificationTitle = "iManager异常恢复";

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}
	
	@Override
	public NotificationEntity process() throws IOException {
		if(!enable){
			return null;
		}
		
		// -1 is passed as the user ID here, the same value buildRecoveredEntity passes to
		// selectAlarmByTriggerIds.
		String[] ids = getProblemTriggerIds(-1);
		List<String> recoverTriggerids = alarmDao.getRecoverTriggerids(ids);
		// CollectionUtils.isEmpty is true for null or empty, and in that case the method returns
		// null rather than an entity with no items.
		if (!CollectionUtils.isEmpty(recoverTriggerids)) {
			String[] triggerIds = recoverTriggerids.toArray(new String[recoverTriggerids.size()]);
			// The update runs before the entity is built, so an exception while building leaves
			// the update already applied.
			alarmDao.updateRecoverAlarmByTriggerIds(triggerIds);
			return buildRecoveredEntity(triggerIds);
		}

		return null;
	}

	@Override
	public NotificationEntity process(int userId) throws IOException {
		// Same lookup as process(), but for one user, with no enable check and no
		// updateRecoverAlarmByTriggerIds call.
		String[] ids = getProblemTriggerIds(userId);
		List<String> recoverTriggerids = alarmDao.getRecoverTriggerids(ids);
		if (!CollectionUtils.isEmpty(recoverTriggerids)) {
			String[] triggerIds = recoverTriggerids.toArray(new String[recoverTriggerids.size()]);
			return buildRecoveredEntity(triggerIds);
		}
		return null;
	}

	private NotificationEntity buildRecoveredEntity(String[] triggerIds) {
		// Read once, so every item gets the same end time and all durations are measured against
		// one instant.
		Long endTime = System.currentTimeMillis();
		List<NotificationItemEntity> items = Lists.newArrayList();
		// Application alarm items are added first and web scenario items after them, so contents
		// keep that order.
		alarmDao.selectAlarmByTriggerIds(triggerIds, -1).forEach(appAlarmInfo -> {
			ApplicationInfo applicationInfo = applicationDao.selectAppById(appAlarmInfo.appid);
			AppRecoveredAlarmItemEntity item = new AppRecoveredAlarmItemEntity();
			item.name = applicationInfo.name;
			item.address = applicationInfo.address;
			item.type = applicationInfo.type;
			item.appId = appAlarmInfo.appid;
			item.alarmValue = appAlarmInfo.alarmValue.toString();
			item.description = appAlarmInfo.description;


			// A new formatter is created for each item and formats in the JVM default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			AlarmTriggerInfo alarmTriggerInfo = alarmDao.getAlarmTriggerInfo(appAlarmInfo.triggerid);
			item.startTime = dateFormat.format(new Date(alarmTriggerInfo.firstTriggerTime));
			item.endTime = dateFormat.format(new Date(endTime));
			// Milliseconds are truncated to whole seconds. For example, a trigger first fired
			// 90,061,500 ms before endTime gives 90061 seconds, which formats as 1 day, 1 hour, 1
			// minute and 1 second.
			long durationSeconds = (endTime - alarmTriggerInfo.firstTriggerTime) / 1000;
			item.durationTime = processTimeFormat.formatDuration(durationSeconds);
			items.add(item);
		});
		webScenarioDao.getWebScenarioInfoByTriggerIds(triggerIds).forEach(connectionInfo -> {
			URLRecoveredAlarmItemEntity item = new URLRecoveredAlarmItemEntity();
			item.name = connectionInfo.name;
			item.expectedStatus = connectionInfo.statusCode.toString();
			item.url = connectionInfo.url;
			
			// Unlike application items, the description is not copied from stored data. It is
			// filled into a resource template from the scenario name, URL and status code.
			item.description = messageConveyor.format(Notificationi18nResource.WEB_SCENARIO_DESCRIPTION, connectionInfo.name, connectionInfo.url, connectionInfo.statusCode);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			AlarmTriggerInfo alarmTriggerInfo = alarmDao.getAlarmTriggerInfo(connectionInfo.triggerid);
			item.startTime = dateFormat.format(new Date(alarmTriggerInfo.firstTriggerTime));
			item.endTime = dateFormat.format(new Date(endTime));
			long durationSeconds = (endTime - alarmTriggerInfo.firstTriggerTime) / 1000;
			item.durationTime = processTimeFormat.formatDuration(durationSeconds);
			items.add(item);

		});
		NotificationEntity notificationEntity = new NotificationEntity();
		notificationEntity.title = notificationTitle;
		notificationEntity.type = NotificationContentType.RECOVERED;
		notificationEntity.contents = items;
		return notificationEntity;
	}
	
    /**
     * Replaceable duration formatting; setProcessTimeFormat swaps out the default anonymous
     * implementation below.
     */
    interface DurationFormatter{
    	
    	String  formatDuration(long timeduration);
    }
    
    private DurationFormatter processTimeFormat = new DurationFormatter() {
		
		@Override
		public String formatDuration(long timeduration) {
			String  duration_moth = null;
			// timeduration is cast to int before each division. pDay holds whole days, and the
			// other three are remainders within their own unit.
			int pDay = (int)timeduration/60/60/24;  //天
			int pHour = (int)timeduration/60/60%24; //时
			int pMinute = (int)timeduration/60%60;  //分
			int pSecond = (int)timeduration%60;  //秒
			
			String  dayUnit = messageConveyor.format(Notificationi18nResource.DATE_UNIT_DAY);
			String  hourUnit = messageConveyor.format(Notificationi18nResource.DATE_UNIT_HOUR);
			String  minuteUnit = messageConveyor.format(Notificationi18nResource.DATE_UNIT_MINUTE);
			String  secondUnit = messageConveyor.format(Notificationi18nResource.DATE_UNIT_SECOND);
			
			// Output starts at the largest non-zero unit and drops trailing zero units but keeps
			// zeros in the middle. For example, 86460 seconds gives 1 day, 0 hours and 1 minute,
			// with no seconds part.
			if (pDay > 0) {
				if(pHour == 0 && pMinute ==0 && pSecond ==0){
					duration_moth = pDay + dayUnit;
				}else if(pMinute == 0 && pSecond ==0){
					duration_moth = pDay + dayUnit + pHour + hourUnit;
				}else if(pSecond == 0){
					duration_moth = pDay + dayUnit + pHour + hourUnit + pMinute + minuteUnit;
				}else{
					duration_moth = pDay + dayUnit + pHour + hourUnit + pMinute + minuteUnit + pSecond + secondUnit;
				}
				
			}else if (pHour > 0 ) {
				if (pMinute == 0 && pSecond ==0) {
					duration_moth = pHour + hourUnit;
				}else if(pSecond == 0){
					duration_moth = pHour + hourUnit + pMinute + minuteUnit;
				}else{
					duration_moth = pHour + hourUnit + pMinute + minuteUnit + pSecond + secondUnit;
				}
					
			}else if(pMinute > 0){
				if(pSecond == 0){
					duration_moth = pMinute + minuteUnit;
				}else{
					duration_moth = pMinute + minuteUnit + pSecond + secondUnit;
				}
					
			}else{
				// Under a minute, zero included, only seconds are printed, so 0 gives "0" followed
				// by the second unit.
				duration_moth = pSecond + secondUnit;
			}
			return duration_moth;
		}
	};
	
	/**
	 * Affects every item built afterwards, because buildRecoveredEntity calls processTimeFormat
	 * for each one.
	 */
	public void setProcessTimeFormat(DurationFormatter processTimeFormat) {
		this.processTimeFormat = processTimeFormat;
	}
	
	public DurationFormatter getProcessTimeFormat() {
		return processTimeFormat;
	}

}
