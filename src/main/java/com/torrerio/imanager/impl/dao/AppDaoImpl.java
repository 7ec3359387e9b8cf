/*
 * Data access for applications, backed by an app mapper, a project-app link mapper and a project
 * mapper. The latter two resolve each app's project name. Listing fills projectName for every app,
 * and deletion removes the project links before the apps themselves.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.dao.AppDao;
import com.torrerio.imanager.dao.mapper.AppMapper;
import com.torrerio.imanager.dao.mapper.ProjectAppMapper;
import com.torrerio.imanager.dao.mapper.ProjectMapper;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AppDaoImpl implements AppDao {
	
	private AppMapper appMapper;
	
	private ProjectAppMapper projectAppMapper;
	
	private ProjectMapper projectMapper;

	public AppDaoImpl(AppMapper appMapper, ProjectAppMapper projectAppMapper,ProjectMapper projectMapper) {
		this.appMapper = appMapper;
		this.projectAppMapper=projectAppMapper;
		this.projectMapper=projectMapper;
	}
	
	/**
	 * Returns the id filled into appInfo after a successful insert. It returns -1 for a null
	 * argument or when no row was inserted, so callers must treat -1 as failure.
	 */
	@Override
	public int insertApp(AppInfo appInfo) {
		if(appInfo==null){
			return -1;
		}
		int result = appMapper.insertApp(appInfo);
		if(result > 0) {
			return appInfo.id;
		} else {
			return -1;
		}
	}
	
	/**
	 * Runs one or two extra queries per app to set projectName, which is an empty string for apps
	 * without a project.
	 */
	@Override
	public Page<AppInfo> selectApps(QueryRequest request) {
		List<AppInfo> appInfos = appMapper.selectApps(request);
		
		for(AppInfo appInfo:appInfos){
			appInfo.projectName=getProjectName(String.valueOf(appInfo.id));
		}
		
		Page<AppInfo> page = new Page<>();
		page.setList(appInfos);
		page.setTotal(appMapper.selectAppsCount(request));
		return page;
	}
	
	@Override
	public List<AppInfo> selectUnassignedApps() {
		return appMapper.selectUnassignedApps();
	}

	@Override
	public void updateApp(AppInfo appInfo) {
		appMapper.updateApp(appInfo);	
	}

	/**
	 * Link rows go first, so no project link is left pointing at a removed app.
	 */
	@Override
	public void delete(String[] appids) {
		if (ArrayUtils.isNotEmpty(appids)) {
			projectAppMapper.deleteByAppIds(appids);
			appMapper.deleteApps(appids);
		}
	}

	@Override
	public List<AppInfo> selectAppsByIds(String[] appids) {
		if (ArrayUtils.isNotEmpty(appids)) {
			return appMapper.selectAppsByIds(appids);
		}
		return Lists.newArrayList();
	}

	/**
	 * Returns an empty string when no project id is found for the app or it is blank. Otherwise it
	 * returns whatever the project mapper gives for that id.
	 */
	public String getProjectName(String appid){
		String projectid=projectAppMapper.selectProjectIdByAppId(appid);
		if(StringUtils.isBlank(projectid)){
			return "";
		}
		return projectMapper.selectProjectName(projectid);
	}
}
