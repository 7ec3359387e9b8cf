/*
 * Stores web scenarios and the links between users and scenarios through one mapper. Inserts stamp
 * the creation time with the current clock, two lookups return a new empty list for empty input
 * without querying, and the trigger lookup packs its arguments into a named parameter map. Every
 * other method passes straight through.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.dao.WebScenarioDao;
import com.torrerio.imanager.dao.mapper.WebScenarioMapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class WebScenarioDaoImpl implements WebScenarioDao{
    private WebScenarioMapper webScenarioMapper;

    public WebScenarioDaoImpl(WebScenarioMapper webScenarioMapper) {
        this.webScenarioMapper = webScenarioMapper;
    }

    @Override
    public void insertWebScenario(WebScenarioInfo webScenarioInfo) {
        // Any createTime already set by the caller is overwritten with the current epoch
        // milliseconds.
        webScenarioInfo.createTime = System.currentTimeMillis();
        webScenarioMapper.insertWebScenario(webScenarioInfo);
    }

    @Override
    public WebScenarioInfo getWebScenarioInfoById(String scenarioId) {
        return webScenarioMapper.selectWebScenarioInfoById(scenarioId);
    }

    @Override
    public List<WebScenarioInfo> getAllWebScenarioInfo(QueryRequestByUser queryRequest) {
        return webScenarioMapper.selectAllWebScenarioInfo(queryRequest);
    }

    @Override
    public void insertUserWebScenario(int userId, long scenarioId) {
        webScenarioMapper.insertUserWebScenario(userId, scenarioId);
    }

    @Override
    public List<WebScenarioInfo> getWebScenarioInfoByIds(String[] ids) {
        // A null or empty id array returns a new mutable list without querying.
        if (ArrayUtils.isNotEmpty(ids)) {
            return webScenarioMapper.selectWebScenarioInfoByIds(ids);
        }

        return Lists.newArrayList();
    }

    @Override
    public void deleteWebScenario(String[] webScenarioIds) {
        // Unlike the lookups, the deletes pass the array through with no empty check.
        webScenarioMapper.deleteWebScenario(webScenarioIds);
    }

    @Override
    public void deleteUsersWebScenario(String[] webScenarioIds) {
        webScenarioMapper.deleteUsersWebScenario(webScenarioIds);
    }

    @Override
    public List<String> selectWebScenarioIds(QueryRequestByUser queryRequest) {
        return webScenarioMapper.selectWebScenarioIdsByUserIds(queryRequest);
    }

    @Override
    public List<WebScenarioInfo> getWebScenarioInfoByTriggerIds(String[] triggerids) {
        return webScenarioMapper.selectWebScenarioInfoByTriggerIds(triggerids);
    }

    @Override
    public List<String> selectUserTriggerIds(String[] triggeredIds, int userId) {
        // A null or empty trigger id array returns a new mutable list and skips the query.
        if(ArrayUtils.isEmpty(triggeredIds)) {
            return Lists.newArrayList();
        }

        // The map keys "triggerids" and "userId" must match the parameter names the mapper's query
        // reads.
        Map<String,Object> parameters = Maps.newHashMap();
        parameters.put("triggerids",triggeredIds);
        parameters.put("userId",userId);
        return webScenarioMapper.selectUserTriggerIds(parameters);
    }
}
