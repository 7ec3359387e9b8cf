/*
 * Declares storage of user-to-department assignments: adding and removing one assignment, paged
 * user queries, moving users in bulk, and lookups in both directions.
 */
package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserDepartmentInfo;
import com.torrerio.imanager.commontypes.UserInfo;

import java.util.List;

public interface UserDepartmentDao {
    public void insertUserDepartment(UserDepartmentInfo departmentInfo);

    public Page<UserInfo> selectUserByDepartmentId(int userId, QueryRequest request);

    public Page<UserInfo> getAvailableUsers(QueryRequest request);

    public void removeUser(UserDepartmentInfo departmentInfo);

    /**
     * Takes the department id as an int, while getDepartmentId returns it as a String, so callers
     * must convert between the two.
     */
    public void updateUserDepartment(int departmentId, List<String> userIds);

    public String getDepartmentId(String userId);

    public List<String> selectUserIdsByDepartmentId(String departmentId);
}
