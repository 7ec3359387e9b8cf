/*
 * Legend labels alongside a two-dimensional array of double y values.
 */
package com.torrerio.icloud.commontypes;

public class NodePerformanceInfo {
    public LegendInfo[] legends;
    public double[][] yValues;
}
