/*
 * Mutable record of one resource application: the requester's credentials, the requested node
 * shape and count, hire days, review status and reject reason, plus links to a timeline and a
 * transaction.
 */
package com.torrerio.icloud.commontypes;

public class ApplicationInfo {
    public String id;
    public String userName;
    public String password;
    public String nodeName;
    public String description;
    public String resourceType;
    public String nodeSpec;
    public int nodeCount;
    public int cpu;
    public int memory;
    public int disk;
    public int hireDays;
    public String applyContent;
    public CheckStatus checkStatus;
    public long timelineId;
    public String transactionId;
    public String rejectReason;
}
