/*
 * Declares storage of links between department ids and project ids: adding one pair, looking up
 * one side from a set of the other, and deleting links.
 */
package com.torrerio.imanager.dao;

import java.util.List;

public interface ProjectDepartmentDao {
    public void insertProjectDepartment(String departmentId, String projectId);

    public List<String> selectProjectIds(String[] departmentIds);
    
    public void deleteByDepartmentIds(String[] departmentIds);
    
    public List<String> selectAssignedDepartmentIds();

    public List<String> selectDepartmentIds(List<String> departmentIds);

    /**
     * Deletes links for the given project ids, scoped by a user id rather than by department ids.
     */
    public void deleteProjectDeps(String userId, String[] projectIds);
}
