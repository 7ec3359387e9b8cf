/*
 * Declares user management: creating, paged querying, updating and batch deleting users, plus a
 * paged lookup by department manager id. addUserInfo returns an int and updateUserInfo returns
 * nothing.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserInfo;

public interface UserComponent {

    /**
     * 创建通用用户
     ***/
    int addUserInfo(UserInfo userInfo);

    /**
     * 获取所有用户
     ***/
    Page<UserInfo> queryUsers(QueryRequest queryRequest);

    /**
     * 获取部门下的所有用户
     ***/
    Page<UserInfo> queryUsersByDepartmentManagerId(int Id);

    /**
     * 批量删除用户
     ***/
    BatchOperationResult delete(String[] userIds);

    /**
     * 更新用户
     ***/
    void updateUserInfo(UserInfo userInfo);
}
