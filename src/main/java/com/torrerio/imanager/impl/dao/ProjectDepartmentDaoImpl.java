/*
 * Keeps links between projects and departments through an injected ProjectDepartmentMapper.
 * Lookups go both ways: from departments to projects and from projects to departments. The delete
 * methods and the lookup by project list return early on null or empty input, while
 * selectProjectIds passes its array to the mapper as given.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.imanager.dao.ProjectDepartmentDao;
import com.torrerio.imanager.dao.mapper.ProjectDepartmentMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ProjectDepartmentDaoImpl implements ProjectDepartmentDao {
    private ProjectDepartmentMapper projectDepartmentMapper;

    public ProjectDepartmentDaoImpl( ProjectDepartmentMapper projectDepartmentMapper ) {
        this.projectDepartmentMapper = projectDepartmentMapper;

    }

    public void insertProjectDepartment( String project_id, String department_id ) {
        projectDepartmentMapper.insertProjectDepartment(project_id, department_id);
    }

    public List<String> selectProjectIds( String[] department_ids ) {
        return projectDepartmentMapper.selectProjectIds(department_ids);
    }

    public void deleteByDepartmentIds( String[] departmentIds ) {
        if (ArrayUtils.isNotEmpty(departmentIds)) {
            projectDepartmentMapper.deleteByDepartmentIds(departmentIds);
        }
    }

    public List<String> selectAssignedDepartmentIds() {
        return projectDepartmentMapper.selectAssignedDepartmentIds();
    }

    /**
     * A null or empty project list yields a new empty list and no query.
     */
    public List<String> selectDepartmentIds( List<String> projectIds ) {
        if (projectIds == null || projectIds.size() == 0) {
            return Lists.newArrayList();
        }
        return projectDepartmentMapper.selectDepartmentIds(projectIds);
    }

    /**
     * Unlinks the given departments from this one project only, unlike deleteByDepartmentIds,
     * which drops their links from all projects.
     */
    @Override
    public void deleteProjectDeps( String projectId, String[] depIds ) {
        if (ArrayUtils.isNotEmpty(depIds)) {
            projectDepartmentMapper.deleteProjectDeps(projectId, depIds);
        }
    }
}
