/*
 * Declares storage for app inspection: app-to-web-scenario links, lists of injected and
 * not-injected apps, and per-app changed-service records.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.InspectAppInfo;
import com.torrerio.imanager.commontypes.InspectChangedInfo;

import java.util.List;
import java.util.Map;

public interface InspectMapper {

    /**
     * Takes a map with Long values for the app and scenario ids, rather than separate parameters.
     */
    void insertAppWebScenario(Map<String, Long> map);

    /**
     * Returns the apps not yet injected, while the next call returns those already injected.
     */
    List<InspectAppInfo> getNotInjectAppInfos();
    List<InspectAppInfo> getInjectedAppInfos();

    List<String> getWebScenarioIds(long appId);

    InspectAppInfo getInjectedAppInfo(long appId);

    void deleteAppWebScenarioByWebscenarioIds(String[] webScenarioids);

    void insertAppServiceChanged(InspectChangedInfo changedInfo);

    InspectChangedInfo getInspectChangedInfo(long appId);

    /**
     * Updates an existing changed-service record, whereas insertAppServiceChanged creates one.
     */
    void updateInspectChangedInfo(InspectChangedInfo changedInfo);

    void deleteInspectChangedInfo(String[] appIds);
}
