/*
 * Response shape for interface options; suggestedIndex stays -1 when no option matches.
 */
package com.torrerio.imanager.rest.commontypes;

import com.torrerio.imanager.configuration.commontypes.KeepAlivedInterfaceOption;

import java.util.Collections;
import java.util.List;

public class KeepAlivedInterfaceOptions {
	public List<KeepAlivedInterfaceOption> options = Collections.emptyList();

	public int suggestedIndex = -1;


}
