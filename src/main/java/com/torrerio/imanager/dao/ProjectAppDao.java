package com.torrerio.imanager.dao;

import java.util.List;

/**
 * Project-to-app bindings; appIds are strings.
 */
public interface ProjectAppDao {

	/**
	 * 插入一条项目app
	 * 
	 * @param projectId
	 * @param appId
	 */
	public void insertProjectApp(String projectId, String appId);

	/**
	 * 查询映射的项目id
	 * 
	 * @param appId
	 * @return
	 */
	public List<String> selectProjectIds(String appId);

	/**
	 * 根据appIds 查询不为空的appId
	 * 
	 * @param appIds
	 * @return
	 */
	List<String> selectAppIds(List<String> appIds);

	/**
	 * 查询已经分配的 appId
	 * 
	 * @return
	 */
	public List<String> selectAssignedAppIds();

	/**
	 * 根据appIds 删除项目app绑定
	 * 
	 * @param appIds
	 */
	public void deleteByAppIds(String[] appIds);

	/**
	 * 删除项目app绑定关系
	 * 
	 * @param projectId
	 * @param appId
	 */
	public void deleteProjectApp(String projectId, String[] appId);

	/**
	 * Takes a List, while the other deletes take arrays.
	 */
	void deleteByprojectIds(List<String> projectIds);
}
