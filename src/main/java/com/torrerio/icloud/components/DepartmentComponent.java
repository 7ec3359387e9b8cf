/*
 * Declares department operations: finding a department id by admin name, the ids a user manages,
 * and a paged member list. It also declares batch deletion, and adding or removing members and
 * managers by integer user ids.
 */
package com.torrerio.icloud.components;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserId;
import com.torrerio.icloud.commontypes.UserInfo;

import java.util.List;

public interface DepartmentComponent {

	int getDepartmentIdByAdminName(String adminName);

	List<Integer> getManagedDepartmentId(UserId userId);

	Page<UserInfo> getMembers(int departmentId, QueryRequest queryRequest);

	void deleteDepartments(int[] ids);

	void addMembers(int id, int[] members);

	void removeMembers(int id, int[] members);

	void addManagers(int id, int[] managers);

	void removeManagers(int id, int[] managers);
}
