/*
 * Public-field record of one virtual machine: uuid, name, IP address, node status and a physical
 * machine name.
 */
package com.torrerio.icloud.commontypes;

public class VMInfo {
    public String uuid;
    public String name;
    public String ip;
    public NodeStatus status;
    public String physicalMachineName;
}
