/*
 * Declares the mapping between app ids and node ids: it inserts from a string map, looks up either
 * direction, and deletes or lists node ids by app ids.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;
import java.util.Map;

public interface AppNodeMapper {
    int insertAppNode(Map<String, String> map);

    String selectNodeIdByAppid(String appId);

    String selectAppidByNodeId(String nodeId);

    int deleteAppNode(String[] appIds);

    List<String> selectNodeIdsByAppIds(String[] appIds);
}
