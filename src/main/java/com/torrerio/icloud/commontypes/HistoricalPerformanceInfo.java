/*
 * Holds two-dimensional float arrays of x values and matching y values.
 */
package com.torrerio.icloud.commontypes;

public class HistoricalPerformanceInfo {
    public float[][] xValues;
    public float[][] yValues;
}
