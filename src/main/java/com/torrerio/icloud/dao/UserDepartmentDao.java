/*
 * Links users to departments: a user's department id, paged members or managers of a department,
 * and the department ids a manager heads, looked up by name or by id. It also inserts and deletes
 * members and managers in batches by user id arrays.
 */
package com.torrerio.icloud.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserInfo;

import java.util.List;

public interface UserDepartmentDao {

	int getDepartmentId(String userName);

	Page<UserInfo> selectMembersByDepartmentId(int departmentId, QueryRequest queryRequest);

	Page<UserInfo> selectManagersByDepartmentId(int departmentId, QueryRequest queryRequest);

	List<Integer> selectDepartmentIdsByManagerName(String managerName);

	List<Integer> selectDepartmentIdsByManagerId(int managerId);

	void insertMembers(int departmentId, int[] userIds);

	void deleteMembers(int departmentId, int[] userIds);

	void insertManagers(int departmentId, int[] userIds);

	void deleteManagers(int departmentId, int[] userIds);
}
