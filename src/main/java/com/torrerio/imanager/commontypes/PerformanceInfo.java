/*
 * Holds series names and lists of performance items; the constructor starts both lists empty
 * rather than null.
 */
package com.torrerio.imanager.commontypes;

import java.util.ArrayList;
import java.util.List;

public class PerformanceInfo {
	public List<String> names;
	public List<List<PerformanceItem>> itemsPerformance;

	public PerformanceInfo() {
		this.names = new ArrayList<String>();
		this.itemsPerformance = new ArrayList<List<PerformanceItem>>();
	}
}
