/*
 * Identifies a host by its uuid together with its name.
 */
package com.torrerio.icloud.commontypes;

public class HostInfo {
    public String uuid;
    public String name;
}
