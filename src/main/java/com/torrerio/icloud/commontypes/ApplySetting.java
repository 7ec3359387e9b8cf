/*
 * Request data for applying for nodes: credentials, node naming, spec and count, a physical
 * machine name and an array of ips.
 */
package com.torrerio.icloud.commontypes;

public class ApplySetting {
    public String userName;
    public String password;
    public String nodeName;
    public String description;
    public String resourceType;
    public String nodeSpec;
    public int nodeCount;
    public String physicalMachineName;
    public String[] ips;
}
