/*
 * One monitored item of a database, identified by dbid, item name and type, with value equality
 * over those three strings.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppDBMonitorInfo {
    public String dbid;
    public String itemName;
    public String type;

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.dbid)
                .append(this.itemName)
                .append(this.type)
                .hashCode();
    }

    /**
     * An instanceof test makes null or other types unequal; otherwise all three strings must
     * match, with null matching null.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof AppDBMonitorInfo)){
            return false;
        }else{
            AppDBMonitorInfo info = (AppDBMonitorInfo)obj;
            return (new EqualsBuilder())
                    .append(this.dbid, info.dbid)
                    .append(this.itemName, info.itemName)
                    .append(this.type, info.type)
                    .isEquals();
        }
    }
}
