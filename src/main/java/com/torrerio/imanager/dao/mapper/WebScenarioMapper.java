/*
 * MyBatis mapper for web scenario records and the links between users and scenarios. It covers
 * insert and update, fetches by id, ids or trigger ids, per-user listings, and deletes of
 * scenarios and their user links.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioInfo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface WebScenarioMapper {

    int insertWebScenario(WebScenarioInfo webScenarioInfo);

    int updateWebScenario(WebScenarioInfo webScenarioInfo);

    WebScenarioInfo selectWebScenarioInfoById(String id);

    List<WebScenarioInfo> selectAllWebScenarioInfo(QueryRequestByUser queryRequestByUser);

    void insertUserWebScenario(@Param("userId")int userId,@Param("webScenarioId")long webScenarioId);

    List<WebScenarioInfo> selectWebScenarioInfoByIds(String[] webScenarioIds);

    void deleteWebScenario(String[] ids);

    void deleteUsersWebScenario(String[] ids);

    List<String> selectWebScenarioIdsByUserIds(QueryRequestByUser queryRequest);

    List<WebScenarioInfo> selectWebScenarioInfoByTriggerIds(String[] webScenarioIds);

    List<String> selectTriggerIds(String[] webScenarioIds);

    /**
     * Takes a raw map, so callers must fill in the keys its statement reads; nothing checks those
     * keys at compile time.
     */
    List<String> selectUserTriggerIds(Map<String, Object> params);
}
