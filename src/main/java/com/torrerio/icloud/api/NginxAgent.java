/*
 * Writes virtual server configuration, which may throw any exception, and updates, disables or
 * enables thresholds by id, each of these reporting a boolean.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.NginxVirtualServerConfig;
import com.torrerio.icloud.commontypes.ThresholdEntity;

public interface NginxAgent {

	void writeVirtualServerConfig(NginxVirtualServerConfig config) throws Exception;

	boolean updateThreshold(String id, ThresholdEntity entity);

	boolean disableThreshold(String id);

	boolean enableThreshold(String id);
}
