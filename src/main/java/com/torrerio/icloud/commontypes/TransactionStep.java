package com.torrerio.icloud.commontypes;

public class TransactionStep {

    public enum StepStatus {
        PENDING, DONE, ERROR, CANCELLED
    }
}
