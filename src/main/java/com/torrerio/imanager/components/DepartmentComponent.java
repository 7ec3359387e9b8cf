/*
 * Declares department management: listing, adding, updating and deleting departments, paging users
 * who have no department or who belong to one, and adding or removing members.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.commontypes.UserInfo;

import java.util.List;

public interface DepartmentComponent {
    /**
     * 获取全部部门信息
     *
     * @return
     */
    List<DepartmentInfo> getAllDepartments();

    /**
     * 新增部门信息
     *
     * @param department
     */
    int addDepartment(DepartmentInfo department);

    void updateDepartment(DepartmentInfo department);

    /**
     * Deletion takes department ids as strings, while the member methods below take int department
     * ids.
     */
    void deleteDepartments(String[] departmentIds);

    /**
     * 查询不属于任何部门的用户信息
     *
     * @return
     */
    Page<UserInfo> getNotAssignUsers(QueryRequest request);

    /**
     * 查询部门成员信息
     *
     * @param departmentId
     * @return
     */
    Page<UserInfo> getDepartmentMembers(int departmentId, QueryRequest request);

    /**
     * 添加部门成员
     */
    void addDepartmentMembers(int departmentId, int[] userIds);

    /**
     * Removes the members given as an int id array from the department.
     */
    void removeDepartmentMembers(int departmentId, int[] memberIds);

}
