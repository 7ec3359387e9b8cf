/*
 * Base for alarm collectors: it holds the injected DAOs and the monitoring client, and it turns
 * the configured trigger ids into the ones that are currently in a problem state.
 * getProblemTriggerIds first loads every available trigger id from the alarm DAO. It can narrow
 * that list to one user's application and web-scenario triggers. It then asks the zabbix client
 * which of them are in problem and returns only their ids. Subclasses use alarmDao, applicationDao
 * and webScenarioDao directly, but zabbix is private, so this method is their only way to reach
 * it. All setters must run before the first call.
 */
package com.torrerio.imanager.notification.impl;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.dao.AlarmDao;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.WebScenarioDao;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class AbstractCollector {
    /**
     * Static and protected, so subclasses such as AlarmCollector log through this same logger.
     */
    protected static Logger logger = Logger.getLogger(AbstractCollector.class);

    private Zabbix zabbix;
    protected AlarmDao alarmDao;
    protected ApplicationDao applicationDao;
    protected WebScenarioDao webScenarioDao;

    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }


    public void setAlarmDao(AlarmDao alarmDao) {
        this.alarmDao = alarmDao;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public void setWebScenarioDao(WebScenarioDao webScenarioDao) {
        this.webScenarioDao = webScenarioDao;
    }

    /**
     * A userId below zero means no user filter, and any value of zero or more narrows the list.
     * Example: available [t1,t2,t3], the user owns application trigger t1 and web trigger t3, so
     * [t1,t3] is queried; if only t3 is in problem, the result is ["t3"].
     */
    public String[] getProblemTriggerIds(int userId) throws IOException {
        List<String> availableTriggerIds = alarmDao.getAvailableTriggerIds();
        if (userId >= 0) {
            String[] triggerIds = availableTriggerIds.toArray(new String[availableTriggerIds.size()]);
            List<String> appTriggerIds = alarmDao.selectUserTriggerIds(triggerIds, userId);
            List<String> webScenarioTriggerIds = webScenarioDao.selectUserTriggerIds(triggerIds, userId);
            // A fresh Guava list replaces the DAO's list, so addAll leaves the DAO results
            // untouched; an id returned by both DAOs appears twice.
            availableTriggerIds = Lists.newArrayList(appTriggerIds);
            availableTriggerIds.addAll(webScenarioTriggerIds);
        }
        List<ZabbixTrigger> triggers = zabbix
                .getProblemTriggers(availableTriggerIds.toArray(new String[availableTriggerIds.size()]));
        List<String> result = Lists.newArrayList();
        // Only the trigger id of each problem trigger is kept, in the order getProblemTriggers
        // returned them.
        for (int i = 0; i < triggers.size(); i++) {
            ZabbixTrigger trigger = triggers.get(i);
            result.add(trigger.getTriggerid());
        }
        return result.toArray(new String[result.size()]);
    }
}
