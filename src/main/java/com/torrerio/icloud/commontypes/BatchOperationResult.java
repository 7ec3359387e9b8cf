/*
 * Holds an overall success flag and message, with separate lists of per-item successes and
 * failures.
 */
package com.torrerio.icloud.commontypes;

import java.util.List;

public class BatchOperationResult {
    public boolean isSucceed;
    public String msg;
    public List<OperationResult> success;
    public List<OperationResult> failures;
}
