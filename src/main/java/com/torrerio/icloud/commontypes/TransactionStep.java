/*
 * The state of one step: id and indexes, description, a PENDING, DONE, ERROR or CANCELLED status,
 * progress, message and update time.
 */
package com.torrerio.icloud.commontypes;

public class TransactionStep {

    public enum StepStatus {
        PENDING, DONE, ERROR, CANCELLED
    }

    public String id;
    public int stepIndex;
    public int taskIndex;
    public String description;
    public StepStatus status;
    public float progress;
    public String message;
    public long updateTime;
}
