/*
 * Holds a single double y value for a performance sample.
 */
package com.torrerio.icloud.commontypes;

public class PerformanceInfo {
    public double yValue;
}
