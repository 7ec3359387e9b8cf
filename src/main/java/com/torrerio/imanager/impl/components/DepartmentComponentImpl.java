/*
 * Manages departments and their members by delegating to two DAOs: one for department rows and one
 * for user-to-department links. Deleting departments first moves the members of each department
 * and its children to that department's parent, then removes all collected ids in a single call.
 * Both DAOs are injected through setters and must be set before any method runs.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.commontypes.UserDepartmentInfo;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.components.DepartmentComponent;
import com.torrerio.imanager.dao.DepartmentDao;
import com.torrerio.imanager.dao.UserDepartmentDao;

import java.util.List;

/**
 * 部门相关逻辑。
 */
public class DepartmentComponentImpl implements DepartmentComponent {
    /**
     * 部门持久化对象。
     */
    private DepartmentDao departmentDao;
    /**
     * 用户部门连接对象。
     */
    private UserDepartmentDao userDepartmentDao;

    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
    }

    public void setUserDepartmentDao(UserDepartmentDao userDepartmentDao) {
        this.userDepartmentDao = userDepartmentDao;
    }

    @Override
    public List<DepartmentInfo> getAllDepartments() {
        return departmentDao.selectDepartMents(null);
    }

    @Override
    public int addDepartment(DepartmentInfo departmentInfo) {
        return departmentDao.insertDepartment(departmentInfo);
    }

    @Override
    public void updateDepartment(DepartmentInfo departmentInfo) {
        departmentDao.updateDepartment(departmentInfo);
    }

    @Override
    public void deleteDepartments(String[] departmentIds) {
        List<String> childrenDepartmentIds = Lists.newArrayList();
        for (int i = 0; i < departmentIds.length; i++) {
            // The department must exist, because its parentId is read below when the members are
            // reassigned.
            DepartmentInfo selectedDepartment = departmentDao.selectDepartMentById(departmentIds[i]);
            // The list starts with the department itself, followed by the ids from
            // getChildrenDepartmentId; for id "5" with children "7" and "9" it becomes ["5", "7",
            // "9"].
            List<String> departmentAndChildren = Lists.newArrayList(departmentIds[i]);
            departmentAndChildren.addAll(departmentDao.getChildrenDepartmentId(departmentIds[i]));
            // Links for every id in the list are pointed at the selected department's parentId,
            // and this happens for each department before any row is deleted.
            userDepartmentDao.updateUserDepartment(selectedDepartment.parentId, departmentAndChildren);
            childrenDepartmentIds.addAll(departmentAndChildren);
        }
        // One delete covers every collected id; an id reached twice, such as a listed department
        // that is also a child of another listed one, appears twice in the list.
        departmentDao.deleteDepartments(childrenDepartmentIds);
    }

    @Override
    public Page<UserInfo> getDepartmentMembers(int departmentId, QueryRequest queryRequest) {
        return userDepartmentDao.selectUserByDepartmentId(departmentId, queryRequest);
    }

    @Override
    public void addDepartmentMembers(int departmentId, int[] userIds) {
        // Each user id gets its own insert with a fresh link record, so an empty array changes
        // nothing.
        for (int userId : userIds) {
            UserDepartmentInfo userDepartmentInfo = new UserDepartmentInfo();
            userDepartmentInfo.userId = userId;
            userDepartmentInfo.departmentId = departmentId;
            userDepartmentDao.insertUserDepartment(userDepartmentInfo);
        }
    }

    @Override
    public void removeDepartmentMembers(int departmentId, int[] userIds) {
        // Mirrors the insert loop, making one removal call per user id for this department.
        for (int userId : userIds) {
            UserDepartmentInfo userDepartmentInfo = new UserDepartmentInfo();
            userDepartmentInfo.userId = userId;
            userDepartmentInfo.departmentId = departmentId;
            userDepartmentDao.removeUser(userDepartmentInfo);
        }
    }

    @Override
    public Page<UserInfo> getNotAssignUsers(QueryRequest queryRequest) {
        return userDepartmentDao.getAvailableUsers(queryRequest);
    }
}
