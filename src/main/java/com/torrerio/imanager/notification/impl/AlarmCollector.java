/*
 * Collects alarm notifications: it finds problem triggers, records their first and last trigger
 * times and alarm history, and builds a NotificationEntity that lists application alarms and
 * failing web scenarios. process() is the scheduled path. It does nothing unless enabled, takes
 * the triggers the DAO reports as new or past their silence time, writes history, then builds the
 * entity. process(userId) builds the same kind of entity for one user's current problem triggers
 * and writes nothing. Both paths share alarmInfoDetails, which derives a status for each web
 * scenario from monitored item values, and alarmList, which turns trigger ids and those statuses
 * into items.
 */
package com.torrerio.imanager.notification.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.commontypes.AlarmType;
import com.torrerio.imanager.commontypes.AppAlarmInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.commontypes.WebScenarioWithStatusInfo;
import com.torrerio.imanager.components.MonitoringComponent;
import com.torrerio.imanager.dao.mapper.ApplicationMapper;
import com.torrerio.imanager.impl.resource.Notificationi18nResource;
import com.torrerio.imanager.notification.NotificationCollector;
import com.torrerio.imanager.notification.commontypes.AppAlarmItemEntity;
import com.torrerio.imanager.notification.commontypes.NotificationContentType;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;
import com.torrerio.imanager.notification.commontypes.URLAlarmItemEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AlarmCollector extends AbstractCollector implements NotificationCollector {
    /**
     * Static formatter for localized Notificationi18nResource texts, shared by all instances.
     */
    private static MessageConveyor<Notificationi18nResource> messageConveyor = new MessageConveyor<>(
            Notificationi18nResource.class);
    private ApplicationMapper appMapper;
    /**
     * Starts false, so process() returns null until setEnable(true) is called; process(int) never
     * reads it.
     */
    private boolean enable = false;
    /**
     * Keys are either an alarm type name plus "_" plus the value, such as "CPU_90.0", or a bare
     * type name; getSuggest reads it, so it must be set before any alarm item is built.
     */
    private Map<String, String> suggestMap;
    private String notificationTitle = "iManager告警通知";
    private MonitoringComponent monitoringComponent;
    /**
     * These four substrings are matched against a scenario's last error message in the order
     * findWebScenarios checks them; setters can replace them to match other wording.
     */
    private String connectServerError = "Couldn't connect to server";
    private String timeOutError = "Timeout was reached";
    private String hostNameError = "Couldn't resolve host name";
    private String statusNotMatchError = "did not match any of the required status codes";


    public void setAppMapper(ApplicationMapper appMapper) {
        this.appMapper = appMapper;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setSuggestMap(Map<String, String> suggestMap) {
        this.suggestMap = suggestMap;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setMonitoringComponent(MonitoringComponent monitoringComponent) {
        this.monitoringComponent = monitoringComponent;
    }

    public void setConnectServerError(String connectServerError) {
        this.connectServerError = connectServerError;
    }

    public void setTimeOutError(String timeOutError) {
        this.timeOutError = timeOutError;
    }

    public void setHostNameError(String hostNameError) {
        this.hostNameError = hostNameError;
    }

    public void setStatusNotMatchError(String statusNotMatchError) {
        this.statusNotMatchError = statusNotMatchError;
    }

    @Override
    public NotificationEntity process() throws IOException {
        if (!enable) {
            return null;
        }
        // -1 turns off user filtering, so every available trigger is checked.
        String[] availableTriggerIds = super.getProblemTriggerIds(-1);
        // The DAO picks, among the problem triggers, those it reports as newly triggered; these
        // get their first trigger time stamped below.
        List<String> newTriggeredTriggerids = alarmDao.getNewTriggeredTriggerids(availableTriggerIds);

        String[] nottmentTriggerids = newTriggeredTriggerids.toArray(new String[newTriggeredTriggerids.size()]);
        // Triggers returned here get their last trigger time updated instead of their first.
        List<String> upSilcenseTimeTriggerids = alarmDao.getUpSilcenseTimeTriggerids(availableTriggerIds);
        String[] upLastTriggeredTimeTriggerids = upSilcenseTimeTriggerids
                .toArray(new String[upSilcenseTimeTriggerids.size()]);
        alarmDao.updateFirstTriggerTime(nottmentTriggerids);

        alarmDao.updateLastTriggerTime(upLastTriggeredTimeTriggerids);
        // Both groups are joined into one new array, e.g. new [a] and silence-expired [b] give
        // [a,b]; an id in both appears twice.
        String[] triggerIds = (String[]) ArrayUtils.addAll(nottmentTriggerids, upLastTriggeredTimeTriggerids);

        // When both groups are empty, nothing is logged or written and null is returned, so the
        // timer task dispatches nothing.
        if (ArrayUtils.isNotEmpty(triggerIds)) {
            // Scenario statuses are computed once and passed to both the history insert and the
            // notification, so both carry the same status.
            List<WebScenarioWithStatusInfo> webScenarioInfoList = alarmInfoDetails.findWebScenarios(triggerIds);
            logger.info("insert alarm history triggerids :" + Arrays.toString(triggerIds));
            alarmDao.insertAlarmHistoryByTriggerids(triggerIds, webScenarioInfoList);
            logger.info("send email triggerids :" + Arrays.toString(triggerIds));
            return buildNotification(triggerIds, webScenarioInfoList);
        }
        return null;
    }

    @Override
    public NotificationEntity process(int userId) throws IOException {
        // There is no enable check and no time or history writes here; the user's current problem
        // triggers are simply reported.
        String[] availableTriggerIds = super.getProblemTriggerIds(userId);
        if (ArrayUtils.isNotEmpty(availableTriggerIds)) {
            List<WebScenarioWithStatusInfo> webScenarioInfoList = alarmInfoDetails.findWebScenarios(availableTriggerIds);
            return buildNotification(availableTriggerIds, webScenarioInfoList);
        }
        return null;
    }

    /**
     * For each web scenario linked to the trigger ids, the last value of its error item is read
     * and sorted into a status text and a descriptionKey. Connect, timeout, host-name and
     * status-code messages are checked in that order, and a message matching none of them becomes
     * the status as is. When the value is empty or cannot be read, status stays "unknown".
     */
    private WebScenarioStatusProvider alarmInfoDetails = new WebScenarioStatusProvider() {

        @Override
        public List<WebScenarioWithStatusInfo> findWebScenarios(String[] triggerids) {
            List<WebScenarioWithStatusInfo> infoList = new ArrayList<>();

            List<WebScenarioInfo> webScenarioInfoList = webScenarioDao.getWebScenarioInfoByTriggerIds(triggerids);
            webScenarioInfoList.forEach(webScenarioInfo -> {
                WebScenarioWithStatusInfo info = new WebScenarioWithStatusInfo();
                // The item key embeds the scenario name, e.g. scenario "login" reads
                // web.test.error[login].
                String key = "web.test.error[" + webScenarioInfo.name + "]";
                String errorMsg = null;
                String status = "unknown";
                String statusDes = null;
                try {
                    errorMsg = monitoringComponent.getItemLastValueByKey(webScenarioInfo.hostid, key);
                } catch (IOException e) {
                    info.descriptionKey = "otherError:" + errorMsg;
                }
                if (StringUtils.isNotEmpty(errorMsg)) {
                    if (errorMsg.contains(connectServerError)) {
                        status = "couldn't connect to server";
                        info.descriptionKey = "connectServerError";
                    } else if (errorMsg.contains(timeOutError)) {
                        status = "Timeout was reached";
                        info.descriptionKey = "timeOutError";
                    } else if (errorMsg.contains(hostNameError)) {
                        status = "couldn't resolve host name";
                        info.descriptionKey = "hostNameError";
                    } else if (errorMsg.contains(statusNotMatchError)) {
                        // On a status-code mismatch the response-code item is read, keyed by the
                        // scenario name twice, e.g. web.test.rspcode[login,login]; a code of 404
                        // becomes the status and "current response code is 404" becomes the
                        // description text.
                        String statusKey = "web.test.rspcode[" + webScenarioInfo.name + "," + webScenarioInfo.name + "]";
                        String code = null;
                        try {
                            code = monitoringComponent.getItemLastValueByKey(webScenarioInfo.hostid, statusKey);
                            status = code;
                            statusDes = "current response code is " + status;
                        } catch (IOException e) {
                            info.descriptionKey = "unknownError";
                        }
                        info.descriptionKey = "statusNotMatchError";
                    } else {
                        status = errorMsg;
                        info.descriptionKey = "otherError:" + errorMsg;
                    }
                }
                // Without a response-code sentence the status itself fills the description, e.g.
                // "Timeout was reached".
                if (statusDes == null) {
                    statusDes = status;
                }
                // The description combines the scenario name, its expected status code and the
                // status sentence.
                info.description = messageConveyor.format(Notificationi18nResource.WEB_SCENARIO_DESCRIPTION_ERROR,
                        webScenarioInfo.name, webScenarioInfo.statusCode, statusDes);
                info.webScenarioInfo = webScenarioInfo;
                info.status = status;
                infoList.add(info);
            });
            return infoList;
        }
    };

    /**
     * Returns the same provider instance that both process methods use.
     */
    public WebScenarioStatusProvider getAlarmInfoDetails() {
        return alarmInfoDetails;
    }

    /**
     * Builds one AppAlarmItemEntity for each alarm row the DAO returns for the trigger ids,
     * followed by one URLAlarmItemEntity for each web scenario status, in that order.
     */
    private NotificationItemBuilder alarmList = new NotificationItemBuilder() {
        @Override
        public List<NotificationItemEntity> buildNotificationItems(String[] triggerids,
                                                                   List<WebScenarioWithStatusInfo> webScenarioInfoList) {
            List<NotificationItemEntity> entities = Lists.newArrayList();
            List<AppAlarmInfo> alarms = alarmDao.selectAlarmByTriggerIds(triggerids, -1);
            alarms.forEach(appAlarmInfo -> {
                // The application is looked up separately for every alarm row, so each row costs
                // one extra DAO call.
                ApplicationInfo applicationInfo = applicationDao.selectAppById(appAlarmInfo.appid);
                AppAlarmItemEntity itemEntity = new AppAlarmItemEntity();
                itemEntity.name = applicationInfo.name;
                itemEntity.address = applicationInfo.address;
                itemEntity.type = applicationInfo.type;
                itemEntity.appId = appAlarmInfo.appid;
                String time = "";
                // Seconds become a localized duration: 30 gives "30" plus the second unit, 60
                // gives "1" minute, 3600 gives "1" hour, and any other value gives whole minutes
                // by integer division, e.g. 90 gives "1" minute and 7200 gives "120" minutes. Zero
                // or less leaves the time empty.
                if (appAlarmInfo.seconds > 0) {
                    switch (appAlarmInfo.seconds) {
                        case 30:
                            time = 30 + messageConveyor.format(Notificationi18nResource.DATE_UNIT_SECOND);
                            break;
                        case 60:
                            time = 1 + messageConveyor.format(Notificationi18nResource.DATE_UNIT_MINUTE);
                            break;
                        case 3600:
                            time = 1 + messageConveyor.format(Notificationi18nResource.DATE_UNIT_HOUR);
                            break;
                        default:
                            time = String.valueOf(appAlarmInfo.seconds / 60)
                                    + messageConveyor.format(Notificationi18nResource.DATE_UNIT_MINUTE);
                    }
                }
                // The map is rebuilt for every alarm and gives message templates for these six
                // alarm types only.
                Map<AlarmType, Notificationi18nResource> alarmTypeMap = Maps.newHashMap();
                alarmTypeMap.put(AlarmType.CPU, Notificationi18nResource.CPU);
                alarmTypeMap.put(AlarmType.AppStatus, Notificationi18nResource.AppStatus);
                alarmTypeMap.put(AlarmType.DBStatus, Notificationi18nResource.DBStatus);
                alarmTypeMap.put(AlarmType.OSMEM, Notificationi18nResource.OSMEM);
                alarmTypeMap.put(AlarmType.AppMEM, Notificationi18nResource.AppMEM);
                alarmTypeMap.put(AlarmType.AvgProcessingTime, Notificationi18nResource.AvgProcessingTime);
                // The template receives the application name, the duration text and the alarm
                // value, in that order.
                itemEntity.description = messageConveyor.format(alarmTypeMap.get(appAlarmInfo.alarmType), itemEntity.name,
                        time, appAlarmInfo.alarmValue);
                itemEntity.suggest = getSuggest(appAlarmInfo.alarmType, appAlarmInfo.alarmValue);
                entities.add(itemEntity);
            });
            for (int i = 0; i < webScenarioInfoList.size(); i++) {
                WebScenarioWithStatusInfo webScenarioWithStatusInfo = webScenarioInfoList.get(i);
                URLAlarmItemEntity entity = new URLAlarmItemEntity();
                entity.appId = webScenarioWithStatusInfo.webScenarioInfo.appId;
                entity.name = webScenarioWithStatusInfo.webScenarioInfo.name;
                entity.address = webScenarioWithStatusInfo.webScenarioInfo.url;
                // A precomputed description is used when present; otherwise the not-expected
                // template is formatted from the scenario's name, expected code and status.
                if (webScenarioWithStatusInfo.description != null) {
                    entity.description = webScenarioWithStatusInfo.description;
                } else {
                    entity.description = messageConveyor.format(Notificationi18nResource.WEB_SCENARIO_DESCRIPTION_NOT_EXPECTED,
                            webScenarioWithStatusInfo.webScenarioInfo.name, webScenarioWithStatusInfo.webScenarioInfo.statusCode,
                            webScenarioWithStatusInfo.status);
                }
                entity.descriptionKey = webScenarioWithStatusInfo.descriptionKey;
                entity.actualStatus = webScenarioWithStatusInfo.status;
                entity.expectedStatus = webScenarioWithStatusInfo.webScenarioInfo.statusCode;
                // Every URL item gets the same fixed check-service suggestion.
                entity.suggest = messageConveyor.format(Notificationi18nResource.WEB_SCENARIO_SUGGEST_CHECK_SERVICE);
                entities.add(entity);
            }
            return entities;
        }

    };

    public NotificationItemBuilder getAlarmList() {
        return alarmList;
    }

    /**
     * Wraps the built items in an ALARM entity under the configured title.
     */
    private NotificationEntity buildNotification(String[] triggerids, List<WebScenarioWithStatusInfo> webScenarioInfoList) {
        NotificationEntity entity = new NotificationEntity();
        entity.title = notificationTitle;
        entity.type = NotificationContentType.ALARM;
        entity.contents = alarmList.buildNotificationItems(triggerids, webScenarioInfoList);
        return entity;
    }

    /**
     * Looks for a suggestion by type and exact value first, then by type alone, and otherwise uses
     * the localized "none" text. Example: CPU with 90.0 tries "CPU_90.0", then "CPU"; an empty
     * "CPU" entry also falls back to the none text.
     */
    private String getSuggest(AlarmType type, Float value) {
        String key = type.name() + "_" + value;
        if (suggestMap.containsKey(key)) {
            return suggestMap.get(key);
        } else {
            return StringUtils.isEmpty(suggestMap.get(type.name()))
                    ? messageConveyor.format(Notificationi18nResource.WEB_SCENARIO_SUGGEST_NONE)
                    : suggestMap.get(type.name());
        }
    }

}
