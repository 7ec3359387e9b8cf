/*
 * Declares persistence for inspected applications, their links to web scenarios and records of
 * service changes, keyed by numeric application ids.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.InspectAppInfo;
import com.torrerio.imanager.commontypes.InspectChangedInfo;

import java.util.List;

public interface InspectDao {

    List<InspectAppInfo> getNotInjectAppInfos();

    List<InspectAppInfo> getInjectedAppInfos();

    InspectAppInfo getInjectedAppInfo(long appId);

    List<String> getWebScenarioIds(long appId);

    void insertAppWebScenario(long appId, long webscenarioId);

    /**
     * Deletes links by web scenario ids given as strings, although inserts use longs.
     */
    void deleteAppWebScenarioByWebscenarioIds(String[] webscenarioids);

    void insertAppServiceChanged(InspectChangedInfo inspectChangedInfo);

    InspectChangedInfo getInspectChangedInfo(long appId);

    void updateInspectChangedInfo(InspectChangedInfo inspectChangedInfo);

    void deleteInspectChangedInfo(String[] appIds);

}
