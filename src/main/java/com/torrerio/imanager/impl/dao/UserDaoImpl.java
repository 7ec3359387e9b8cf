/*
 * Stores user accounts and reads them back, hashing passwords with a Shiro password service before
 * every insert and update. Deleting a user first clears the rows in other tables that point to it,
 * then removes the user. Finding the users under a department manager walks the department tree
 * breadth first, then fetches every member of the collected departments in one batch.
 */
package com.torrerio.imanager.impl.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.dao.UserDao;
import com.torrerio.imanager.dao.mapper.DepartmentMapper;
import com.torrerio.imanager.dao.mapper.ExternalUserMapper;
import com.torrerio.imanager.dao.mapper.ProjectAdminMapper;
import com.torrerio.imanager.dao.mapper.ProjectExcludeAdminMapper;
import com.torrerio.imanager.dao.mapper.UserDepartmentMapper;
import com.torrerio.imanager.dao.mapper.UserMapper;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;

public class UserDaoImpl implements UserDao {
    private UserMapper userMapper;
    private ProjectAdminMapper projectAdminMapper;
    private ProjectExcludeAdminMapper projectExcludeAdminMapper;
    private UserDepartmentMapper userDepartmentMapper;
    private DepartmentMapper departmentMapper;
    private ExternalUserMapper externalUserMapper;

    /**
     * Created per instance rather than injected, so inserts and updates always hash with Shiro's
     * default settings.
     */
    private PasswordService passwordService = new DefaultPasswordService();

    public UserDaoImpl(UserMapper userMapper, ProjectAdminMapper projectAdminMapper, ProjectExcludeAdminMapper projectExcludeAdminMapper, UserDepartmentMapper userDepartmentMapper, DepartmentMapper departmentMapper, ExternalUserMapper externalUserMapper) {
        this.userMapper = userMapper;
        this.projectAdminMapper = projectAdminMapper;
        this.projectExcludeAdminMapper = projectExcludeAdminMapper;
        this.userDepartmentMapper = userDepartmentMapper;
        this.departmentMapper = departmentMapper;
        this.externalUserMapper = externalUserMapper;
    }

    @Override
    public Page<UserInfo> selectUsers(QueryRequest request) {
        // The list and the total come from two separate queries on the same request, so the total
        // counts all matches, not just the current page.
        List<UserInfo> users = userMapper.selectUsers(request);
        Page<UserInfo> page = new Page<>();
        page.setList(users);
        page.setTotal(userMapper.selectUsersCount(request));
        return page;
    }

    @Override
    public int insertUser(UserInfo userInfo) {
        // A null user or a blank username returns -1 before any hashing or database call.
        if (userInfo == null || StringUtils.isBlank(userInfo.username)) {
            return -1;
        }

        userInfo.password = passwordService.encryptPassword(userInfo.password);

        // On success this returns userInfo.id as it stands after the insert; zero affected rows
        // gives -1.
        int nRet = userMapper.insertUser(userInfo);
        if (nRet > 0) {
            return userInfo.id;
        }

        return -1;
    }

    @Override
    public UserInfo getUserByName(String userName) {
        return userMapper.getUserByName(userName);
    }

    @Override
    public String getUserNameById(String id) {
        return userMapper.getUserNameById(id);
    }

    @Override
    public void updateUser(UserInfo userInfo) {
        // The incoming password is always hashed here, so callers must pass plain text. There is
        // no null or blank guard as there is in insertUser.
        userInfo.password = passwordService.encryptPassword(userInfo.password);
        userMapper.updateUser(userInfo);
    }

    @Override
    public void delete(String[] ids) {
        // A null or empty array does nothing. Otherwise the project admin, department membership,
        // department manager, external link, permission and external admin rows are removed before
        // the user rows themselves.
        if(ArrayUtils.isNotEmpty(ids)){
            projectAdminMapper.deleteByUserIds(ids);
            projectExcludeAdminMapper.deleteByUserIds(ids);
            userDepartmentMapper.removeDepartmentMembersByUserIds(ids);
            userDepartmentMapper.removeDepartmentManagersByUserIds(ids);
            externalUserMapper.unlink(ids);
            userMapper.deletePermission(ids);
            userMapper.deleteExternalAdmin(ids);
            userMapper.deleteUsers(ids);
        }
    }

    @Override
    public List<UserInfo> selectUserByIds(String[] ids) {
        if (ArrayUtils.isNotEmpty(ids)) {
            return userMapper.selectUserByIds(ids);
        }
        return Lists.newArrayList();
    }

    @Override
    public Page<UserInfo> queryUsersByDepartmentManagerId(int managerUserId) {
        Set<String> allDepartmentIds = Sets.newHashSet();
        List<String> firstDepartmentIds = userDepartmentMapper.selectDepartmentIdByManagerId(managerUserId);
        List<String> searchResults = firstDepartmentIds;
        // walk down the department tree, collecting every sub-department once
        while (!searchResults.isEmpty()) {
            allDepartmentIds.addAll(searchResults);
            // The mapper's child list is modified in place by the next line, so it must be
            // mutable. The manager's own first list is never modified.
            searchResults = departmentMapper.selectChildDepartmentId(searchResults);
            // Removing ids already collected stops cycles and repeats from looping forever. For
            // example, if the manager holds A, A's child is B and B's child is A, the second
            // lookup returns [A]; A is removed, the list is empty and the loop ends.
            searchResults.removeAll(allDepartmentIds);
        }

        Page<UserInfo> result = new Page<>();
        // A user who manages no department gets an empty page with total 0, and no user lookup is
        // made.
        if (allDepartmentIds.isEmpty()) {
            result.setList(Collections.<UserInfo>emptyList());
            result.setTotal(0);
            return result;
        }

        List<String> searchUserIds = userDepartmentMapper.selectUserIdsByDepartmentIds(Lists.newArrayList(allDepartmentIds));
        List<UserInfo> users = selectUserByIds(searchUserIds.toArray(new String[searchUserIds.size()]));
        result.setList(users);
        // The total is simply the size of the full unpaged list, since no paging is applied to
        // this query.
        result.setTotal(users.size());
        return result;
    }

    @Override
    public boolean isAdmin(String id) {
        return userMapper.isAdmin(id);
    }
}
