/*
 * Summary of an application set template for a list view: its type, display name and two
 * capability flags, compared by value.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 应用集列表展示基本信息
 */
public class AppSetBasicInfo {

    /** 应用集模板类型 */
    public String type;

    /** 显示名称 */
    public String name;

    /** 是否支持多机 */
    public boolean hasMulti;

    /** 是否支持大数据 */
    public boolean isBigdata;

    public boolean equals(Object obj) {
        // Requires an exact class match and agreement on all four fields; for example, the same
        // type and name with a different hasMulti is unequal.
        if(obj != null && this.getClass() == obj.getClass()) {
            AppSetBasicInfo newObj = (AppSetBasicInfo)obj;
            return (new EqualsBuilder()).append(this.type, newObj.type)
                    .append(this.name, newObj.name)
                    .append(this.hasMulti, newObj.hasMulti)
                    .append(this.isBigdata, newObj.isBigdata)
                    .isEquals();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return (new HashCodeBuilder())
                .append(this.type)
                .append(this.name)
                .append(this.hasMulti)
                .append(this.isBigdata)
                .hashCode();
    }
}
