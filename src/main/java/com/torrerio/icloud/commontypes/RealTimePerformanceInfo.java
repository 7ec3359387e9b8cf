/*
 * Holds a one-dimensional array of y values.
 */
package com.torrerio.icloud.commontypes;

public class RealTimePerformanceInfo {
    public double[] yValues;
}
