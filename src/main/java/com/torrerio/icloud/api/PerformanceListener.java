/*
 * Receives performance entities at two hooks, one for maximums and one for minimums.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.PerformanceEntity;

public interface PerformanceListener {

	void processMaximum(PerformanceEntity performance);

	void processMinimum(PerformanceEntity performance);
}
