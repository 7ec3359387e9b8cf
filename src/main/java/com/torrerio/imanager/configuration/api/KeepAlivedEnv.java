/*
 * Returns KeepAlivedInterfaceOption entries for a boolean force flag and may throw
 * InterruptedException.
 */
package com.torrerio.imanager.configuration.api;

import com.torrerio.imanager.configuration.commontypes.KeepAlivedInterfaceOption;

import java.util.List;

public interface KeepAlivedEnv {

	List<KeepAlivedInterfaceOption> getNetworkInterfaceOptions(boolean force) throws InterruptedException;

}
