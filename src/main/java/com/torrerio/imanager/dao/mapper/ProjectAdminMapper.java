/*
 * MyBatis mapper linking project ids to admin user ids. It inserts pairs, looks up either side,
 * lists every assigned user, and deletes by user, by project or by pair.
 */
package com.torrerio.imanager.dao.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProjectAdminMapper {

    int insertProjectAdmin(@Param("projectId") String projectId, @Param("userId") String userId);

    List<String> selectProjectIds(String userId);

    List<String> selectUserIds(List<String> projectIds);

    List<String> selectAssignedUserIds();

    int deleteByUserIds(String[] userIds);

    int deleteByprojectIds(List<String> projectIds);

    int deleteProjectAdmin(@Param("projectId") String projectId, @Param("userIds") String[] userIds);
}
