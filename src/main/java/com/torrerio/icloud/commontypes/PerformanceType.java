/*
 * Chooses between real-time and historical performance data.
 */
package com.torrerio.icloud.commontypes;

public enum PerformanceType {
    REALTIME, HISTORICAL
}
