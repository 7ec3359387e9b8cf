/*
 * Declares links between projects and admin users, all by string ids.
 */
package com.torrerio.imanager.dao;

import java.util.List;

public interface ProjectAdminDao {

	public void insertProjectAdmin(String projectId, String adminId);
	
	public List<String> selectProjectIds(String adminId);

	/**
	 * Takes and returns id lists rather than arrays.
	 */
	List<String> selectUserIds(List<String> userIds);

	List<String> selectAssignedUserIds();

	public void deleteByUserIds(String[] userIds);

	public void deleteProjectAdmin(String projectId, String[] userIds);

	void deleteByprojectIds(List<String> projectIds);

}
