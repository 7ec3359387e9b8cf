/*
 * Trigger state of one alarm: its trigger id, a silence flag, whether the threshold is exceeded,
 * and the first and latest trigger times.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Here silcenseTime is a boolean flag, unlike the long of the same name in AlarmItem, so the two
 * values cannot be copied across as they are.
 */
public class AlarmTriggerInfo {
    /**告警触发id*/
    public String triggerid;
    /** 当前静默状态*/
    public boolean silcenseTime;
    /**是否超过告警阈值*/
    public boolean triggered;
    /**首次告警时间*/
    public long firstTriggerTime;
    /** 最近一次告警时间 */
    public long lastTriggerTime;

    public AlarmTriggerInfo(){
    }

    /**
     * Uses the same five fields, in the same order, as equals, so equal instances always hash
     * alike.
     */
    public int hashCode() {
        return (new HashCodeBuilder())
                .append(this.triggerid)
                .append(this.silcenseTime)
                .append(this.triggered)
                .append(this.firstTriggerTime).append(this.lastTriggerTime)
                .hashCode();
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof AlarmTriggerInfo)) {
            return false;
        } else {
            AlarmTriggerInfo info = (AlarmTriggerInfo)obj;
            return (new EqualsBuilder())
                    .append(this.triggerid, info.triggerid)
                    .append(this.silcenseTime, info.silcenseTime)
                    .append(this.triggered, info.triggered)
                    .append(this.firstTriggerTime, info.firstTriggerTime)
                    .append(this.lastTriggerTime, info.lastTriggerTime)
                    .isEquals();
        }
    }
}
