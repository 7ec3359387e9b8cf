/*
 * Declares storage of web scenarios: inserting them, reading them by id, by trigger ids or by user
 * query, linking them to users, and deleting them by id.
 */
package com.torrerio.imanager.dao;

import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioInfo;

import java.util.List;

public interface WebScenarioDao {

    public void insertWebScenario(WebScenarioInfo webScenarioInfo);

    public WebScenarioInfo getWebScenarioInfoById(String mapId);

    public List<WebScenarioInfo> getAllWebScenarioInfo(QueryRequestByUser queryRequest);

    /**
     * Links a user to a scenario with numeric ids, while the other lookups here take string ids.
     */
    public void insertUserWebScenario(int userId, long mapId);

    public List<WebScenarioInfo> getWebScenarioInfoByIds(String[] ids);

    public void deleteWebScenario(String[] ids);

    /**
     * Deletes user-to-scenario links for the given scenario ids, separately from
     * deleteWebScenario, so a full removal needs both calls.
     */
    public void deleteUsersWebScenario(String[] ids);

    public List<String> selectWebScenarioIds(QueryRequestByUser queryRequest);

    public List<WebScenarioInfo> getWebScenarioInfoByTriggerIds(String[] triggerIds);

    public List<String> selectUserTriggerIds(String[] webScenarioIds, int userId);
}
