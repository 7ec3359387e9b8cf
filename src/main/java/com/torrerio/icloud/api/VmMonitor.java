/*
 * Declares removal of a monitored entry by InternalId, with two nested callbacks for IP-reachable
 * and running events.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.InternalId;

public interface VmMonitor {

	void remove(InternalId vmId);

	interface VmIpReachableListener {

		void ipReachable(InternalId taskVmId, String uuid);
	}

	interface VmRunningListener {

		void running(InternalId vmId);
	}
}
