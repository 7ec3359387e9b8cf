/*
 * Manages which users belong to which department by delegating to one mapper. An injected flag,
 * false by default, is passed to both paged listing queries. Inserts must affect exactly one row,
 * and the other calls pass straight through.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.base.Preconditions;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserDepartmentInfo;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.dao.UserDepartmentDao;
import com.torrerio.imanager.dao.mapper.UserDepartmentMapper;

import java.util.List;

public class UserDepartmentDaoImpl implements UserDepartmentDao {
    private UserDepartmentMapper userDepartmentMapper;
    /**
     * Passed to both pairs of listing and count queries; how the mapper uses it is not visible
     * here, only that both queries of a pair receive the same value.
     */
    private boolean userOnlyInOneDepartment = false;

    public UserDepartmentDaoImpl(UserDepartmentMapper userDepartmentMapper) {
        this.userDepartmentMapper = userDepartmentMapper;
    }

    public void setUserOnlyInOneDepartment(boolean userOnlyInOneDepartment) {
        this.userOnlyInOneDepartment = userOnlyInOneDepartment;
    }

    @Override
    public void insertUserDepartment(UserDepartmentInfo userDepartmentInfo) {
        // Any affected-row count other than 1 throws IllegalArgumentException with this message;
        // the row is not rolled back here.
        Preconditions.checkArgument(userDepartmentMapper.insertUserDepartment(userDepartmentInfo) == 1, "insert department member error");
    }

    @Override
    public Page<UserInfo> getAvailableUsers(QueryRequest queryRequest) {
        // The list and count queries receive identical paging arguments and flag, so the total and
        // the page are computed under the same conditions.
        List<UserInfo> users = userDepartmentMapper.selectAvaliableUsers(queryRequest.currentPage, queryRequest.pageSize, userOnlyInOneDepartment);
        Page<UserInfo> page = new Page<>();
        page.setList(users);
        page.setTotal(userDepartmentMapper.selectAvaliableUsersCount(queryRequest.currentPage, queryRequest.pageSize, userOnlyInOneDepartment));
        return page;
    }

    @Override
    public Page<UserInfo> selectUserByDepartmentId(int id, QueryRequest queryRequest) {
        List<UserInfo> users = userDepartmentMapper.selectDepartmentUsers(queryRequest.currentPage, queryRequest.pageSize, userOnlyInOneDepartment, id);
        Page<UserInfo> page = new Page<>();
        page.setList(users);
        // Same pairing as getAvailableUsers, with the department id added to both calls.
        page.setTotal(userDepartmentMapper.selectDepartmentUsersCount(queryRequest.currentPage, queryRequest.pageSize, userOnlyInOneDepartment, id));
        return page;
    }

    @Override
    public void removeUser(UserDepartmentInfo userDepartmentInfo) {
        userDepartmentMapper.deleteDepartmentUser(userDepartmentInfo);
    }

    @Override
    public void updateUserDepartment(int departmentId, List<String> userIds) {
        // The whole list of user ids is handed to the mapper in one call; an empty or null list is
        // not checked here.
        userDepartmentMapper.updateDepartmentUser(departmentId, userIds);
    }

    @Override
    public String getDepartmentId(String userId) {
        return userDepartmentMapper.selectDepartmentId(userId);
    }

    @Override
    public List<String> selectUserIdsByDepartmentId(String departmentId) {
        return userDepartmentMapper.selectUserIdsByDepartmentId(departmentId);
    }
}
