/*
 * Stores and looks up pairings between an application id and a node id through the injected
 * mapper. Lookups work in either direction, one id at a time. Batch operations take arrays and
 * skip the mapper entirely for empty input.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.mapper.AppNodeMapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class AppNodeDaoImpl implements AppNodeDao {
    private AppNodeMapper appNodeMapper;

    public AppNodeDaoImpl(AppNodeMapper paramMapper) {
        this.appNodeMapper = paramMapper;
    }

    @Override
    public void insertAppNode(String appId, String nodeId) {
        // The mapper receives both ids in one map, under the keys "appid" and "nodeid".
        Map<String,String> map = Maps.newHashMap();
        map.put("appid",appId);
        map.put("nodeid",nodeId);
        appNodeMapper.insertAppNode(map);
    }

    @Override
    public String getNodeId(String appId) {
        return appNodeMapper.selectNodeIdByAppid(appId);
    }

    @Override
    public String getAppid(String nodeId) {
        return appNodeMapper.selectAppidByNodeId(nodeId);
    }

    @Override
    public void deleteAppNode(String[] nodeIds) {
        // A null or zero-length array skips the mapper call, so no delete is issued for an empty
        // id list.
        if(ArrayUtils.isNotEmpty(nodeIds)){
            appNodeMapper.deleteAppNode(nodeIds);
        }
    }

    @Override
    public List<String> getNodeIds(String[] appIds) {
        if(ArrayUtils.isNotEmpty(appIds)) {
            return appNodeMapper.selectNodeIdsByAppIds(appIds);
        }else{
            return Lists.newArrayList();
        }
    }
}
