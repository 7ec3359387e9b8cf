/*
 * A serializable task record: the requester's credentials, description, resource type, node spec,
 * name and count, CPU, memory, disk, hire days and physical machine, followed by status, progress,
 * error text and create and update times.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = -6628617390717937045L;
    public String userName;
    public String password;
    public String description;
    public String resourceType;
    public String nodeSpec;
    public String nodeName;
    public int nodeCount;
    public int cpu;
    public int memory;
    public int disk;
    public int hireDays;
    public String physicalMachineName;
    public TaskStatus status;
    public int progress;
    public String error;
    public long createTime;
    public long updateTime;
}
