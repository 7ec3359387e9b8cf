/*
 * Supplies the alarm template model: login URL, list of alarm items, and the render time.
 */
package com.torrerio.imanager.notification.email;

import com.google.common.collect.Maps;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.impl.NotificationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AlarmEmailContent extends AbstractEmailContent {

    private NotificationUtil notificationUtil;

    public void setNotificationUtil(NotificationUtil notificationUtil) {
        this.notificationUtil = notificationUtil;
    }

    @Override
    public Map<String, Object> getAttributes(NotificationEntity entity) {
        Map<String, Object> attributes = Maps.newHashMap();
        attributes.put("loginUrl", notificationUtil.getLoginUrl());
        attributes.put("alarmlist", getAlarmlist(entity.contents));
        // Formatted at render time in the JVM default time zone, as year/month/day followed by
        // 24-hour time.
        attributes.put("currentTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        return attributes;
    }
}
