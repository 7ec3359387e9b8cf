/*
 * Holds one label string, used for the legends in NodePerformanceInfo.
 */
package com.torrerio.icloud.commontypes;

public class LegendInfo {
    public String label;
}
