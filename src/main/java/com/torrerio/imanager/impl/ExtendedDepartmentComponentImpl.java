/*
 * Extends the department component so that membership changes also update operation control
 * between managers and the users they manage. Adding members or managers calls include; removing
 * them, or deleting departments, calls removeIncluding. A department's members include those of
 * its sub-departments, gathered recursively. Its managers include those of every ancestor, found
 * by walking parentId upward. The overridden DAO setters keep their own references and also pass
 * each DAO to the superclass.
 */
package com.torrerio.imanager.impl;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.DepartmentInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.dao.DepartmentDao;
import com.torrerio.icloud.dao.UserDepartmentDao;
import com.torrerio.icloud.impl.components.DepartmentComponentImpl;
import com.torrerio.imanager.components.OperationControlMisComponent;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 组织机构功能组件实现（扩展）
 */
public class ExtendedDepartmentComponentImpl extends DepartmentComponentImpl {

    /**
     * Must be set through setOperationControlMisComponent before any add, remove or delete call,
     * or those calls throw NullPointerException.
     */
    private OperationControlMisComponent operationControlComponent;
    private DepartmentDao departmentDao;
    private UserDepartmentDao userDepartmentDao;

    /* (non-Javadoc)
     * @see com.torrerio.icloud.impl.components.DepartmentComponentImpl#setDepartmentDao(com.torrerio.icloud.dao.DepartmentDao)
     */
    @Override
    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
        super.setDepartmentDao(departmentDao);
    }

    /* (non-Javadoc)
     * @see com.torrerio.icloud.impl.components.DepartmentComponentImpl#setUserDepartmentDao(com.torrerio.icloud.dao.UserDepartmentDao)
     */
    @Override
    public void setUserDepartmentDao(UserDepartmentDao userDepartmentDao) {
        this.userDepartmentDao = userDepartmentDao;
        super.setUserDepartmentDao(userDepartmentDao);
    }

    @Override
    public void deleteDepartments(int[] ids) {
        // Manager and member ids are gathered before the superclass deletion runs.
        // getManagerIdsOfDepartment yields nothing for a department that selectDepartmentById no
        // longer finds.
        long[] subMangerIds = getManagerIdsOfDepartments(ids);
        long[] memberIds = getMemberIdsOfDepartments(ids);
        super.deleteDepartments(ids);
        this.operationControlComponent.removeIncluding(subMangerIds, memberIds);
    }

    private long[] getMemberIdsOfDepartments(int[] ids) {
        return this.flatMapToLongs(ids, integer -> getMemberIdsOfDepartment(integer));
    }

    private long[] flatMapToLongs(int[] ids, Function<Integer, long[]> mapper) {
        List<Long> flattedIds = Lists.newLinkedList();
        for (int id : ids) {
            // The ids of each department are appended in input order. A manager or member shared
            // by several deleted departments appears once per department.
            flattedIds.addAll(Arrays.asList(ArrayUtils.toObject(mapper.apply(id))));
        }
        return ArrayUtils.toPrimitive(flattedIds.toArray(new Long[flattedIds.size()]));
    }

    private long[] getManagerIdsOfDepartments(int[] ids) {
        return this.flatMapToLongs(ids, integer -> getManagerIdsOfDepartment(integer));
    }

    @Override
    public void addMembers(int id, int[] members) {
        // After the superclass adds the members, every manager of the department and of its
        // ancestors is included over the new members.
        super.addMembers(id, members);
        long[] subManagerIds = getManagerIdsOfDepartment(id);
        this.operationControlComponent.include(subManagerIds, toLongArray(members));
    }

    @Override
    public void addManagers(int id, int[] managers) {
        super.addManagers(id, managers);
        // The new managers are included over all members, including members of sub-departments,
        // not only the direct ones.
        long[] allMemberIds = getMemberIdsOfDepartment(id);
        this.operationControlComponent.include(toLongArray(managers), allMemberIds);
    }

    @Override
    public void removeManagers(int id, int[] managerIds) {
        super.removeManagers(id, managerIds);
        long[] allMemberIds = getMemberIdsOfDepartment(id);
        // The removed managers lose inclusion over the department's current members, including
        // sub-department members.
        this.operationControlComponent.removeIncluding(toLongArray(managerIds), allMemberIds);
    }

    /**
     * Works depth-first: members of each child department come first, then the direct members. A
     * user found in several departments is listed more than once.
     */
    private long[] getMemberIdsOfDepartment(int id) {
        List<Long> allMemberIds = Lists.newLinkedList();
        List<DepartmentInfo> children = departmentDao.selectChildrenDepartments(id);
        for (DepartmentInfo child : children) {
            allMemberIds.addAll(Arrays.asList(ArrayUtils.toObject(getMemberIdsOfDepartment(child.id))));
        }

        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = 0;
        Page<UserInfo> directMembers = this.userDepartmentDao.selectMembersByDepartmentId(id, queryRequest);
        if (CollectionUtils.isNotEmpty(directMembers.getList())) {
            for (UserInfo directMember : directMembers.getList()) {
                allMemberIds.add(Long.valueOf(directMember.id));
            }
        }

        return ArrayUtils.toPrimitive(allMemberIds.toArray(new Long[allMemberIds.size()]));
    }

    @Override
    public void removeMembers(int id, int[] userIds) {
        super.removeMembers(id, userIds);
        // The removed users lose inclusion from the department's managers and from the managers of
        // every ancestor department.
        long[] subManagers = getManagerIdsOfDepartment(id);
        this.operationControlComponent.removeIncluding(subManagers, toLongArray(userIds));
    }

    private long[] toLongArray(int[] ints) {
        long[] longArray = new long[ints.length];
        for (int i = 0; i < longArray.length; i++) {
            // Each int id is widened to long one by one, so the order and length stay the same.
            longArray[i] = ints[i];
        }
        return longArray;
    }

    private long[] getManagerIdsOfDepartment(int departmentId) {
        DepartmentInfo thisDep = departmentDao.selectDepartmentById(departmentId);
        // An unknown department yields an empty array; this also ends the upward walk if a
        // parentId points to a missing department.
        if (thisDep == null)
            return ArrayUtils.EMPTY_LONG_ARRAY;
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = 0;
        List<Long> managerIds = Lists.transform(userDepartmentDao.selectManagersByDepartmentId(departmentId, queryRequest).getList(), new com.google.common.base.Function<UserInfo, Long>() {

            @Override
            public Long apply(UserInfo input) {
                return toMemberId(input);
            }

            private long toMemberId(UserInfo input) {
                return (long) input.id;
            }
        });
        // A parentId above 0 continues the walk upward. For department 5 with parent 2, and 2 with
        // parent 0, the result is 5's managers followed by 2's.
        if (thisDep.parentId > 0) {
            long[] ancestorsManagerIds = getManagerIdsOfDepartment(thisDep.parentId);
            if (ancestorsManagerIds.length == 0)
                return ArrayUtils.toPrimitive(managerIds.toArray(new Long[managerIds.size()]));
            else
                return ArrayUtils.addAll(ArrayUtils.toPrimitive(managerIds.toArray(new Long[managerIds.size()])), ancestorsManagerIds);
        } else {
            return ArrayUtils.toPrimitive(managerIds.toArray(new Long[managerIds.size()]));
        }
    }

    public void setOperationControlMisComponent(OperationControlMisComponent operationControlMisComponent) {
        this.operationControlComponent = operationControlMisComponent;
    }
}
