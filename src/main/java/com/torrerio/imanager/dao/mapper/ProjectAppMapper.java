/*
 * MyBatis mapper linking project ids to app ids. It has lookups in both directions, the set of
 * assigned apps, and deletes by app, by project or by pair.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProjectAppMapper {

    int insertProjectApp(@Param("projectId") String projectId, @Param("appId") String appId);

    List<String> selectProjectIds(String appId);

    /**
     * Unlike selectProjectIds, this returns a single id, and gives null when the app has no row.
     */
    String selectProjectIdByAppId(String appId);

    List<String> selectAppIds(List<String> projectIds);

    List<String> selectAssignedAppIds();

    int deleteByAppIds(String[] appIdArray);

    int deleteProjectApp(@Param("projectId") String projectId, @Param("appIds") String[] appIds);

    int deleteByprojectIds(List<String> projectIds);
}
