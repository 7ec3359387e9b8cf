/*
 * Manages departments and their member and manager links through two DAOs. collectDepartmentIds
 * walks department trees recursively. This gives getManagedDepartmentId every sub-department of
 * the managed ones, and makes deleteDepartments remove whole subtrees after unlinking all members
 * and managers of each department. Add and remove calls ignore null or empty id arrays.
 */
package com.torrerio.icloud.impl.components;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.icloud.commontypes.DepartmentInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserId;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.components.DepartmentComponent;
import com.torrerio.icloud.dao.DepartmentDao;
import com.torrerio.icloud.dao.UserDepartmentDao;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DepartmentComponentImpl implements DepartmentComponent {

    private DepartmentDao departmentDao;
    private UserDepartmentDao userDepartmentDao;

    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
    }

    public void setUserDepartmentDao(UserDepartmentDao userDepartmentDao) {
        this.userDepartmentDao = userDepartmentDao;
    }

    @Override
    public int getDepartmentIdByAdminName(String adminName) {
        if (StringUtils.isBlank(adminName)) {
            return -1;
        }
        List<Integer> departmentIds = userDepartmentDao.selectDepartmentIdsByManagerName(adminName);
        if (departmentIds == null || departmentIds.isEmpty()) {
            return -1;
        }
        return departmentIds.get(0);
    }

    @Override
    public List<Integer> getManagedDepartmentId(UserId userId) {
        if (userId == null || StringUtils.isBlank(userId.value)) {
            return Lists.newArrayList();
        }
        // The user id string must be an integer, and other text throws NumberFormatException.
        // Example: a manager of department 3, whose child is 7, gets [3, 7] in first-visit order.
        List<Integer> managedIds = userDepartmentDao.selectDepartmentIdsByManagerId(Integer.parseInt(userId.value));
        Set<Integer> allIds = Sets.newLinkedHashSet();
        if (managedIds != null) {
            for (Integer managedId : managedIds) {
                collectDepartmentIds(managedId, allIds);
            }
        }
        return Lists.newArrayList(allIds);
    }

    @Override
    public Page<UserInfo> getMembers(int departmentId, QueryRequest queryRequest) {
        return userDepartmentDao.selectMembersByDepartmentId(departmentId, queryRequest);
    }

    @Override
    public void deleteDepartments(int[] ids) {
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Example: ids {2, 5}, with 5 a child of 2, collect {2, 5} only once, because the set
        // stops both repeats and cycles.
        Set<Integer> allIds = Sets.newLinkedHashSet();
        for (int id : ids) {
            collectDepartmentIds(id, allIds);
        }
        // Links are removed for each department before the departments themselves are deleted;
        // empty link lists are skipped, so the DAO never gets an empty array.
        for (int id : allIds) {
            int[] memberIds = userIdsOf(userDepartmentDao.selectMembersByDepartmentId(id, allRecords()));
            if (memberIds.length > 0) {
                userDepartmentDao.deleteMembers(id, memberIds);
            }
            int[] managerIds = userIdsOf(userDepartmentDao.selectManagersByDepartmentId(id, allRecords()));
            if (managerIds.length > 0) {
                userDepartmentDao.deleteManagers(id, managerIds);
            }
        }
        departmentDao.deleteDepartments(ArrayUtils.toPrimitive(allIds.toArray(new Integer[allIds.size()])));
    }

    @Override
    public void addMembers(int id, int[] members) {
        if (ArrayUtils.isNotEmpty(members)) {
            userDepartmentDao.insertMembers(id, members);
        }
    }

    @Override
    public void removeMembers(int id, int[] members) {
        if (ArrayUtils.isNotEmpty(members)) {
            userDepartmentDao.deleteMembers(id, members);
        }
    }

    @Override
    public void addManagers(int id, int[] managers) {
        if (ArrayUtils.isNotEmpty(managers)) {
            userDepartmentDao.insertManagers(id, managers);
        }
    }

    @Override
    public void removeManagers(int id, int[] managers) {
        if (ArrayUtils.isNotEmpty(managers)) {
            userDepartmentDao.deleteManagers(id, managers);
        }
    }

    /**
     * Depth-first; an id already in the set returns at once, which also ends the walk on a loop in
     * the parent links.
     */
    private void collectDepartmentIds(int id, Set<Integer> ids) {
        if (!ids.add(id)) {
            return;
        }
        List<DepartmentInfo> children = departmentDao.selectChildrenDepartments(id);
        if (children != null) {
            for (DepartmentInfo child : children) {
                collectDepartmentIds(child.id, ids);
            }
        }
    }

    private static QueryRequest allRecords() {
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = -1;
        return queryRequest;
    }

    /**
     * Turns a page of users into distinct ids in list order; a null page or list gives an empty
     * array.
     */
    private static int[] userIdsOf(Page<UserInfo> page) {
        if (page == null || page.getList() == null) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        Set<Integer> ids = Sets.newLinkedHashSet();
        for (UserInfo user : page.getList()) {
            ids.add(user.id);
        }
        return ArrayUtils.toPrimitive(ids.toArray(new Integer[ids.size()]));
    }
}
