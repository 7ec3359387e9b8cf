/*
 * Alarm rule for one application: the alarm type, a threshold, how long the threshold must last, a
 * description, an enabled flag and a silence time.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AlarmItem {
    /** 应用id */
    public String appid;

    /** 告警类型 */
    public AlarmType alarmType;

    /** 告警阈值 */
    public Float alarmValue = 0f;

    /** 告警阈值持续时间 */
    public int seconds = 0;

    /** 告警文字说明 */
    public String description;

    /** 是否启用该告警 */
    public boolean enable;

    /** 告警静默时间 禁用时告警静默开始时间 */
    public long silcenseTime;

    public AlarmItem(){
    }
    /**
     * Hashes all seven fields; alarmValue is a boxed Float that is hashed by its own hashCode, and
     * a null value is accepted.
     */
    public int hashCode() {
        return (new HashCodeBuilder()).append(this.appid).append(this.alarmType)
                .append(this.alarmValue).append(this.seconds).append(this.description).append(this.enable)
                .append(this.silcenseTime)
                .hashCode();
    }

    /**
     * Two items are equal only when all seven fields match; the Float, String and enum fields
     * compare by equals, and two nulls count as equal.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof AlarmItem)) {
            return false;
        } else {
            AlarmItem item = (AlarmItem)obj;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(this.appid, item.appid).append(this.alarmType, item.alarmType)
                    .append(this.alarmValue, item.alarmValue).append(this.seconds, item.seconds)
                    .append(this.description, item.description).append(this.enable, item.enable)
                    .append(this.silcenseTime, item.silcenseTime);
            return builder.isEquals();
        }
    }
}
