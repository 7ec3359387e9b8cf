/*
 * A type label paired with a float count.
 */
package com.torrerio.icloud.commontypes;

public class StatisticsInfo {
    public String type;
    public float count;
}
