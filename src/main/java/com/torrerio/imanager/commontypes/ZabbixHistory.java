/*
 * Holds one history sample: an item id, a timestamp, a value string and an ns string. setClock
 * turns a seconds string into a Timestamp.
 */
package com.torrerio.imanager.commontypes;

import java.sql.Timestamp;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixHistory {
    private String itemid;
    private Timestamp clock;
    private String value;
    private String ns;

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public Timestamp getClock() {
        return clock;
    }

    // clock is given in seconds
    public void setClock(String clock) {
        // Seconds times 1000 gives epoch milliseconds, so "1500000000" becomes 1500000000000 ms. A
        // null or non-numeric string throws NumberFormatException before clock is assigned,
        // leaving it unchanged. ns is stored separately and is not added to the Timestamp.
        long l = Long.parseLong(clock)*1000L;
        this.clock = new Timestamp(l);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNs() {
        return ns;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    @Override
    public int hashCode() {
        // equals uses the same four fields, so equal samples always give equal hashes.
        return new HashCodeBuilder().append(itemid).append(clock).append(ns).append(value).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) return false;
        ZabbixHistory history = (ZabbixHistory) obj;
        return new EqualsBuilder().append(itemid, history.itemid).append(clock, history.clock).append(ns, history.ns).append(value, history.value).isEquals();
    }
}
