/*
 * Keeps links between projects and apps through an injected ProjectAppMapper. Links can be looked
 * up by app, by a list of projects, or as the set of apps assigned anywhere. Multi-id inputs are
 * checked first: a null or empty list yields a new empty list for lookups and no statement for
 * deletes.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.imanager.dao.ProjectAppDao;
import com.torrerio.imanager.dao.mapper.ProjectAppMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ProjectAppDaoImpl implements ProjectAppDao{
    private ProjectAppMapper projectAppMapper;
    public ProjectAppDaoImpl(ProjectAppMapper projectAppMapper){
        this.projectAppMapper = projectAppMapper;
    }

    public void insertProjectApp(String projectId,String appId){
        projectAppMapper.insertProjectApp(projectId,appId);
    }

    public List<String> selectProjectIds(String appId){
        return projectAppMapper.selectProjectIds(appId);

    }
    public List<String> selectAppIds(List<String> projectIds){
        if(projectIds == null || projectIds.size() == 0){
            return Lists.newArrayList();
        }
        return projectAppMapper.selectAppIds(projectIds);

    }

    public List<String> selectAssignedAppIds(){
        return projectAppMapper.selectAssignedAppIds();
    }

    public void deleteByAppIds(String[] appIds){
        if (ArrayUtils.isNotEmpty(appIds)){
            projectAppMapper.deleteByAppIds(appIds);
        }
    }

    /**
     * Unlinks only the given apps from this one project, while deleteByAppIds drops their links
     * from every project.
     */
    public void deleteProjectApp(String projectId,String[] appIds){
        if (ArrayUtils.isNotEmpty(appIds)){
            projectAppMapper.deleteProjectApp(projectId,appIds);
        }
    }
    /**
     * Drops every app link of the listed projects. A null or empty list does nothing.
     */
    public void deleteByprojectIds(List<String> projectIds){
        if (projectIds !=null && projectIds.size()>0){
            projectAppMapper.deleteByprojectIds(projectIds);
        }

    }
}
