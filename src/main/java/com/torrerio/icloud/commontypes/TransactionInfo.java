/*
 * A transaction summary: id, description, task type, step status, current step, progress, error,
 * timeline id, timestamps and the list of steps.
 */
package com.torrerio.icloud.commontypes;

import java.util.List;

public class TransactionInfo {
    public String id;
    public String description;
    public String taskType;
    public TransactionStep.StepStatus status;
    public int currentStep;
    public float progress;
    public String error;
    public long timelineId;
    public long createTime;
    public long updateTime;
    public List<TransactionStep> steps;
}
