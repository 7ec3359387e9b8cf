/*
 * Holds a group id and name, with equality and hash over both.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixHostGroup {
    private String groupid;
    private String name;

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(groupid).append(name).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Null or another runtime class returns false; otherwise both groupid and name must match,
        // and two nulls count as equal.
        if (obj == null || getClass() != obj.getClass()) return false;
        ZabbixHostGroup group = (ZabbixHostGroup)obj;
        return new EqualsBuilder().append(groupid,group.groupid).append(name,group.name).isEquals();
    }
}
