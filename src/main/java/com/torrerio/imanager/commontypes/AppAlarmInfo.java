/*
 * Flat view of an application's alarm. It carries rule settings like those of AlarmItem, trigger
 * state like that of AlarmTriggerInfo, plus the application name and a long id.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppAlarmInfo {
    /**告警项*/
    public long id;
    /** 应用id */
    public String appid;
    /** 应用名称*/
    public String appName;
    /** 告警触发id*/
    public String triggerid;
    /** 告警文字说明*/
    public String description;
    /** 告警项是否启用*/
    public boolean enable;
    /** 告警类型*/
    public AlarmType alarmType;
    /** 告警阈值 */
    public Float alarmValue = 0f;
    /**告警阈值持续时间*/
    public int seconds;
    /** 告警静默时间 禁用时告警静默开始时间 */
    public long silcenseTime;
    /** 是否被触发*/
    public boolean triggered;

    /**
     * Leaves alarmValue at 0f and seconds at 0; the other fields keep Java defaults (null, false,
     * 0) until assigned.
     */
    public AppAlarmInfo() {
    }

    /**
     * All eleven fields feed the hash, matching equals field for field, so the pair stays
     * consistent when objects are used as map keys.
     */
    public int hashCode() {
        return (new HashCodeBuilder())
                .append(this.id)
                .append(this.appid)
                .append(this.appName)
                .append(this.triggerid)
                .append(this.description)
                .append(this.enable)
                .append(this.alarmType)
                .append(this.alarmValue)
                .append(this.seconds)
                .append(this.silcenseTime)
                .append(this.triggered)
                .hashCode();
    }

    /**
     * Equality needs all eleven fields to match; for example, two snapshots that differ only
     * because triggered flipped from false to true are unequal.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof AppAlarmInfo)) {
            return false;
        } else {
            AppAlarmInfo info = (AppAlarmInfo)obj;
            return (new EqualsBuilder())
                    .append(this.id, info.id)
                    .append(this.appid, info.appid)
                    .append(this.appName, info.appName)
                    .append(this.triggerid, info.triggerid)
                    .append(this.description, info.description)
                    .append(this.enable, info.enable)
                    .append(this.alarmType, info.alarmType)
                    .append(this.alarmValue, info.alarmValue)
                    .append(this.seconds, info.seconds)
                    .append(this.silcenseTime, info.silcenseTime)
                    .append(this.triggered, info.triggered)
                    .isEquals();
        }
    }
}
