/*
 * Creates, pages, updates and deletes projects through an injected ProjectMapper. A paged read
 * runs a list query and a count query on the same request object. Most of the other methods check
 * for null or empty input before calling the mapper.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ProjectInfo;
import com.torrerio.imanager.dao.ProjectDao;
import com.torrerio.imanager.dao.mapper.ProjectMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ProjectDaoImpl implements ProjectDao {
    private ProjectMapper projectMapper;

    public ProjectDaoImpl( ProjectMapper projectMapper ) {
        this.projectMapper = projectMapper;
    }

    /**
     * Returns -1 for a null project or when no row was written. Otherwise it returns the id read
     * from the project after the insert, not one generated here.
     */
    @Override
    public int insertProject( ProjectInfo projectInfo ) {
        int id = -1;
        if (projectInfo == null) {
            return id;
        }
        if (projectMapper.insertProject(projectInfo) > 0) {
            id = projectInfo.id;
        }
        return id;
    }

    /**
     * A null request is replaced by a fresh one with pageSize -1, so the list and count queries
     * always receive a request object.
     */
    @Override
    public Page<ProjectInfo> selectProjects(QueryRequest queryRequest) {
        if (queryRequest == null) {
            queryRequest = new QueryRequest();
            queryRequest.pageSize = -1;
        }
        List<ProjectInfo> projectInfos = projectMapper.selectProjects(queryRequest);
        Page<ProjectInfo> page = new Page<ProjectInfo>();
        page.setList(projectInfos);
        page.setTotal(projectMapper.selectProjectsCount(queryRequest));
        return page;
    }

    @Override
    public void updateProject(ProjectInfo info) {
        projectMapper.updateProject(info);
    }

    /**
     * Null or empty ids issue no delete.
     */
    @Override
    public void delete(List<String> ids) {
        if (ids != null && ids.size() > 0) {
            projectMapper.deleteProjects(ids);
        }
    }

    /**
     * Null or empty ids return a new empty list without a query.
     */
    @Override
    public List<ProjectInfo> selectProjectsByIds( String[] ids ) {
        if (ArrayUtils.isNotEmpty(ids)) {
            return projectMapper.selectProjectsByIds(ids);
        }
        return Lists.newArrayList();
    }
}
