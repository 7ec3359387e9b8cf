/*
 * Adds, updates, queries and deletes users through UserDao. Adding first looks the username up and
 * runs it through typed preconditions whose messages come from UserMisi18nResource. Deleting
 * reports a success or a Non-existent failure for each id, removes the found users, and then
 * passes their numeric ids to OperationControlMisComponent. The DAO and the OperationControl
 * component are set through setters before use.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.TypedPreconditions;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.impl.resource.UserMisi18nResource;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.components.UserComponent;
import com.torrerio.imanager.dao.UserDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

public class UserComponentImpl implements UserComponent {
    private UserDao userDao;
    private OperationControlMisComponent operationControlMisComponent;
    /**
     * Both are static, so every instance shares one message conveyor and one preconditions object.
     */
    private static MessageConveyor<UserMisi18nResource> userMessageConveyor = new MessageConveyor<UserMisi18nResource>(UserMisi18nResource.class);
    private static TypedPreconditions<UserMisi18nResource> userPreconditions = new TypedPreconditions<UserMisi18nResource>(userMessageConveyor);

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setOperationControlMisComponent(OperationControlMisComponent value) {
        operationControlMisComponent = value;
    }

    @Transactional
    @Override
    public int addUserInfo(UserInfo userInfo) {
        // The name lookup and the insert run in one Spring transaction. The check passes when no
        // user is found or the found user has a blank username; otherwise it is raised with
        // USER_EXIST and the given username as its argument.
        UserInfo oldinfo = getUserByName(userInfo.username);
        userPreconditions.check(oldinfo == null || StringUtils.isBlank(oldinfo.username), UserMisi18nResource.USER_EXIST, new Object[]{userInfo.username});
        return this.userDao.insertUser(userInfo);
    }

    @Override
    public BatchOperationResult delete(String[] id) {
        // For example, ids ["3", "9"] with only user 3 stored give success [3] and failure [9]
        // marked Non-existent, delete ["3"] and call subjectRemoved([3]). isSucceed is true even
        // if every id fails.
        List<String> idArraysList = new ArrayList<>(Arrays.asList(id));
        List<String> successIds = Lists.newArrayList();
        BatchOperationResult opResult = new BatchOperationResult();
        List<OperationResult> success = Lists.newArrayList();
        List<OperationResult> failures = Lists.newArrayList();
        List<UserInfo> userInfos = userDao.selectUserByIds(id);
        for (UserInfo userInfo : userInfos) {
            OperationResult opRslt = new OperationResult();
            opRslt.id = String.valueOf(userInfo.id);
            opRslt.name = userInfo.username;
            success.add(opRslt);
            successIds.add(opRslt.id);
        }
        idArraysList.removeAll(successIds);
        for (String studentID : idArraysList) {
            OperationResult opRslt = new OperationResult();
            opRslt.id = studentID;
            opRslt.msg = "Non-existent"; //数据库中没有这条信息.
            failures.add(opRslt);
        }

        // Users are deleted before OperationControl is told, and only the ids that were found are
        // passed on.
        userDao.delete(successIds.toArray(new String[successIds.size()]));
        // 删除用户后，触发OperationControl自动调整自身关联的数据
        long[] userIds = new long[successIds.size()];
        for (int i = 0; i < userIds.length; i++) {
            // Long.parseLong needs the String.valueOf form of each stored id to be a plain
            // integer; any other text throws NumberFormatException after the users are already
            // deleted.
            userIds[i] = Long.parseLong(successIds.get(i));
        }
        operationControlMisComponent.subjectRemoved(userIds);
        opResult.isSucceed = true;
        opResult.success = success;
        opResult.failures = failures;
        return opResult;
    }

    @Override
    public void updateUserInfo(UserInfo userInfo) {
        userDao.updateUser(userInfo);
    }

    @Override
    public Page<UserInfo> queryUsers(QueryRequest query) {
        return userDao.selectUsers(query);
    }

    @Override
    public Page<UserInfo> queryUsersByDepartmentManagerId(int departmentManagerId) {
        return userDao.queryUsersByDepartmentManagerId(departmentManagerId);
    }

    /**
     * Used by addUserInfo for the duplicate check; it returns what the DAO returns for the name,
     * which addUserInfo treats as possibly null.
     */
    public UserInfo getUserByName(String userName) {
        return userDao.getUserByName(userName);
    }
}
