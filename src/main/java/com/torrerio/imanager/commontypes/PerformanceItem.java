/*
 * One performance sample: a nullable Float value paired with a long time.
 */
package com.torrerio.imanager.commontypes;

public class PerformanceItem {
	public Float value;
	public long time;

	public PerformanceItem() {
	}

	public PerformanceItem(Float value, long time) {
		this.value = value;
		this.time = time;
	}
}
