/*
 * Keeps links between projects and admin users through an injected ProjectAdminMapper. Links can
 * be looked up by user, by a list of projects, or as all assigned users. Each multi-id lookup or
 * delete checks its input first: an empty lookup returns a new empty list and an empty delete does
 * nothing.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.imanager.dao.ProjectAdminDao;
import com.torrerio.imanager.dao.mapper.ProjectAdminMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ProjectAdminDaoImpl implements ProjectAdminDao{
    private ProjectAdminMapper projectAdminMapper;
    public ProjectAdminDaoImpl(ProjectAdminMapper projectAdminMapper){
        this.projectAdminMapper = projectAdminMapper;
    }

    public void insertProjectAdmin(String projectId,String userId){
        projectAdminMapper.insertProjectAdmin(projectId,userId);
    }

    public List<String> selectProjectIds(String userId){
        return projectAdminMapper.selectProjectIds(userId);

    }
    /**
     * A null or empty project list returns a new empty list without a query.
     */
    public List<String> selectUserIds(List<String> projectIds){
        if(projectIds == null || projectIds.size() == 0){
            return Lists.newArrayList();
        }
        return projectAdminMapper.selectUserIds(projectIds);

    }

    public List<String> selectAssignedUserIds(){
        return projectAdminMapper.selectAssignedUserIds();
    }

    public void deleteByUserIds(String[] userIds){
        if (ArrayUtils.isNotEmpty(userIds)){
            projectAdminMapper.deleteByUserIds(userIds);
        }
    }

    /**
     * Removes only the listed users' links within this one project. Other projects keep theirs,
     * unlike deleteByUserIds, which drops the users everywhere.
     */
    public void deleteProjectAdmin(String projectId,String[] userIds){
        if (ArrayUtils.isNotEmpty(userIds)){
            projectAdminMapper.deleteProjectAdmin(projectId,userIds);
        }
    }
    /**
     * Drops every admin link of the listed projects. A null or empty list does nothing.
     */
    public void deleteByprojectIds(List<String> projectIds){
        if (projectIds !=null && projectIds.size()>0){
            projectAdminMapper.deleteByprojectIds(projectIds);
        }

    }
}
