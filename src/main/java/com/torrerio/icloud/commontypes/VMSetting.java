/*
 * Public-field settings for one virtual machine: names, password, network addresses, a physical
 * machine name, a map from string keys to integer ports, and a list of container environment
 * strings.
 */
package com.torrerio.icloud.commontypes;

import java.util.List;
import java.util.Map;

public class VMSetting {
    public String vmName;
    public String hostName;
    public String password;
    public String ip;
    public String netmask;
    public String gateway;
    public String physicalMachineName;
    public Map<String, Integer> portMapping;
    public List<String> dockerContainerEnvs;
}
