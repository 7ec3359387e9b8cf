/*
 * Declares storage of user-to-project pairs: adding one pair, finding users for projects or
 * projects for one user, listing all users, and deleting pairs.
 */
package com.torrerio.imanager.dao;

import java.util.List;

public interface ProjectExcludeAdminDao {

    public void insertProjectExcludeAdmin(String userId,String projectId);

    public List<String> selectUserIds(List<String> projectIds);

    public List<String> selectProjectIds(String userId);

    public List<String> selectAllUserIds();

    public void deleteProjectExcludeAdmin(String userId, String[] projectIds);

    public void deleteByprojectIds(List<String> projectIds);
}
