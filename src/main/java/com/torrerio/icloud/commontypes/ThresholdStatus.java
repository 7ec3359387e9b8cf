/*
 * Threshold states: ENABLED, DISABLED or CONFLICT.
 */
package com.torrerio.icloud.commontypes;

public enum ThresholdStatus {
    ENABLED, DISABLED, CONFLICT
}
