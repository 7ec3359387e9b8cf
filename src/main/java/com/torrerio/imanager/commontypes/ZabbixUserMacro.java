/*
 * Holds one host user macro (its id, host id, macro name and value) as a mutable bean whose
 * equality and hash use all four fields.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixUserMacro {
    /**
     * 宏id
     */
    private String id;
    /**
     * 主机id
     */
    private String hostid;
    /**
     * 宏名称 如 {$DOCKERAPI_PORT}
     */
    private String macro;
    /**
     * 当前值
     */
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostid() {
        return hostid;
    }

    public void setHostid(String hostid) {
        this.hostid = hostid;
    }

    public String getMacro() {
        return macro;
    }

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields in the same order as equals, so equal macros hash alike; a
        // setter call changes the hash, so a macro should not change while it is a key in a hash
        // map or set.
        return new HashCodeBuilder().append(id).append(hostid).append(macro).append(value).build();
    }

    @Override
    public boolean equals(Object obj) {
        // Only an object of exactly this class can be equal, so subclasses never match.
        if(null == obj || getClass() != obj.getClass()){
            return false;
        }else{
            ZabbixUserMacro other = (ZabbixUserMacro) obj;
            // Fields are compared null-safely, so two macros with all four fields null are equal.
            return new EqualsBuilder().append(this.id, other.id).append(this.hostid, other.hostid)
                    .append(this.macro, other.macro).append(this.value, other.value).isEquals();
        }
    }
}
