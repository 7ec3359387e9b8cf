/*
 * Pairs a task uuid with a virtual machine uuid; ClusterPerformance receives it as the result of
 * start and stop calls.
 */
package com.torrerio.icloud.commontypes;

public class VirtualTaskInfo {
    public String taskUUID;
    public String vmUUID;
}
