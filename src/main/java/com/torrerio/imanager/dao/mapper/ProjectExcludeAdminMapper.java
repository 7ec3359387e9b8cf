/*
 * MyBatis mapper for project-to-user exclusion pairs. It inserts pairs, finds users by projects or
 * projects by user, lists all user ids, and deletes by pair, project or user.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProjectExcludeAdminMapper {

    int insertProjectExcludeAdmin(@Param("projectId") String projectId, @Param("userId") String userId);

    List<String> selectUserIds(List<String> projectIds);

    List<String> selectProjectIds(String userId);

    List<String> selectAllUserIds();

    int deleteProjectExcludeAdmin(@Param("projectId") String projectId, @Param("userIds") String[] userIds);

    int deleteByprojectIds(List<String> projectIds);

    int deleteByUserIds(String[] userIds);
}
