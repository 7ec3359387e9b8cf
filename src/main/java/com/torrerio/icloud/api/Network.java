/*
 * Hands out IP addresses by count, either listing them or locking them, and sets the status of a
 * single address.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.IPInfo;
import com.torrerio.icloud.commontypes.IPStatus;

import java.util.List;

public interface Network {

	List<IPInfo> getAvailableIPs(int count);

	List<IPInfo> lockAvailableIPs(int count);

	void updateIPStatus(String ip, IPStatus status);
}
