/*
 * MyBatis mapper for project records: insert, update, delete by a list of ids, fetch by ids or by
 * QueryRequest, and a matching count. It also looks up a single project name.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ProjectInfo;

import java.util.List;

public interface ProjectMapper {

    int insertProject(ProjectInfo projectInfo);

    int updateProject(ProjectInfo projectInfo);

    int deleteProjects(List<String> projectIds);

    List<ProjectInfo> selectProjectsByIds(String[] ids);

    /**
     * The same QueryRequest type feeds both this list and selectProjectsCount.
     */
    List<ProjectInfo> selectProjects(QueryRequest queryRequest);

    int selectProjectsCount(QueryRequest queryRequest);

    String selectProjectName(String projectId);

}
