/*
 * A single operation that resets state for a batch of node ids.
 */
package com.torrerio.icloud.api;

public interface ProductStartupTimeoutDetector {

	void reset(String[] nodeIds);
}
