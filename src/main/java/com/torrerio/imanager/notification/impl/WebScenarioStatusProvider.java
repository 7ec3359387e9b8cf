/*
 * Package-private lookup of web scenarios with status info by trigger IDs.
 */
package com.torrerio.imanager.notification.impl;

import com.torrerio.imanager.commontypes.WebScenarioWithStatusInfo;

import java.util.List;

interface WebScenarioStatusProvider {

	List<WebScenarioWithStatusInfo> findWebScenarios(String[] triggerIds);
}
