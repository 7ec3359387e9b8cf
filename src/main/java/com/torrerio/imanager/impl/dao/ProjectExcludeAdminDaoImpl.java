/*
 * Keeps pairs of project and user ids through an injected ProjectExcludeAdminMapper. Pairs can be
 * looked up by user, by a list of projects, or as all stored user ids. Multi-id inputs are checked
 * first: an empty project list gives a new empty list, and an empty delete issues no statement.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.imanager.dao.ProjectExcludeAdminDao;
import com.torrerio.imanager.dao.mapper.ProjectExcludeAdminMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ProjectExcludeAdminDaoImpl implements ProjectExcludeAdminDao{
    private ProjectExcludeAdminMapper projectExcludeAdminMapper;
    public ProjectExcludeAdminDaoImpl(ProjectExcludeAdminMapper projectExcludeAdminMapper){
        this.projectExcludeAdminMapper = projectExcludeAdminMapper;

    }

    public void insertProjectExcludeAdmin(String projectId,String userId){

        projectExcludeAdminMapper.insertProjectExcludeAdmin(projectId,userId);
    }

    public List<String> selectUserIds(List<String> projectIds){
        if(projectIds == null || projectIds.size() == 0){
            return Lists.newArrayList();
        }
        return projectExcludeAdminMapper.selectUserIds(projectIds);
    }

    public List<String> selectProjectIds(String userId){
        return projectExcludeAdminMapper.selectProjectIds(userId);
    }
    public List<String> selectAllUserIds(){
        return projectExcludeAdminMapper.selectAllUserIds();
    }

    /**
     * Removes only the listed users' pairs within this one project.
     */
    public void deleteProjectExcludeAdmin(String projectId,String[] userIds){
        if (ArrayUtils.isNotEmpty(userIds)){
            projectExcludeAdminMapper.deleteProjectExcludeAdmin(projectId,userIds);
        }
    }
    /**
     * Drops all pairs of the listed projects. A null or empty list does nothing.
     */
    public void deleteByprojectIds(List<String> projectIds){
        if (projectIds !=null && projectIds.size()>0){
            projectExcludeAdminMapper.deleteByprojectIds(projectIds);
        }
    }
}
