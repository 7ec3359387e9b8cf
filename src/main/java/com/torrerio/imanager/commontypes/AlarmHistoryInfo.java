/*
 * Record of a past alarm, holding its id, text and trigger time, with value equality over all
 * three fields.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AlarmHistoryInfo {
    public int id;
    /** 告警文字说明 */
    public String description;
    /** 告警时间 */
    public long triggertime;

    public AlarmHistoryInfo(){
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.id).append(this.description).append(this.triggertime).hashCode();

    }

    /**
     * Uses instanceof, so null or another type gives false, while a subclass instance with the
     * same three values can compare equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof AlarmHistoryInfo)) {
            return false;
        } else {
            AlarmHistoryInfo temp = (AlarmHistoryInfo)obj;
            return (new EqualsBuilder()).append(this.id, temp.id)
                    .append(this.description, temp.description)
                    .append(this.triggertime, temp.triggertime)
                    .isEquals();
        }
    }

    /**
     * Builds the text by reflection in JSON style, so every field appears, including any added
     * later, without changes here.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }
}
