/*
 * An id and address pair; the no-argument constructor leaves both null.
 */
package com.torrerio.icloud.commontypes;

public class ZabbixHostEntity {
    public String id;
    public String address;

    public ZabbixHostEntity() {
    }

    public ZabbixHostEntity(String id, String address) {
        this.id = id;
        this.address = address;
    }
}
