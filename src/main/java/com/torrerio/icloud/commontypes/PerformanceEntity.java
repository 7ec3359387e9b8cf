/*
 * Groups uuids under an id, with a total value and a threshold.
 */
package com.torrerio.icloud.commontypes;

public class PerformanceEntity {
    public String id;
    public String[] uuids;
    public double total;
    public ThresholdEntity threshold;
}
