/*
 * Resources a spec needs, namely CPU, memory, disk and number of IPs, along with an id and a spec
 * name.
 */
package com.torrerio.icloud.commontypes;

public class ResourceRequired {
    public String id;
    public String specName;
    public int requiredCPU;
    public int requiredMEM;
    public int requiredDisk;
    public int requiredIP;
}
