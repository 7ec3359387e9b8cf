/*
 * Mutable bean for a container node's name, IP and CPU count.
 */
package com.torrerio.icloud.commontypes;

public class ContainerNodeInfo {
    private String name;
    private String ip;
    private int cpus;

    /**
     * The no-argument form leaves cpus at 0 and both strings null.
     */
    public ContainerNodeInfo() {
    }

    /**
     * Sets only cpus; name and ip stay null until their setters are called.
     */
    public ContainerNodeInfo(int cpus) {
        this.cpus = cpus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getCpus() {
        return cpus;
    }

    public void setCpus(int cpus) {
        this.cpus = cpus;
    }
}
