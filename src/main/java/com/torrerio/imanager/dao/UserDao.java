package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserInfo;

import java.util.List;

/**
 * User ids are Strings throughout, except in queryUsersByDepartmentManagerId.
 */
public interface UserDao {
    /**
     * 注册新用户
     * 
     * @param userInfo 用户信息对象
     * @return int  更新数目
     */
    public int insertUser(UserInfo userInfo);

    /**
     * 获取所有用户
     * 
     * @param queryRequest 查询请求对象
     * @return Page<UserInfo>
     */
    public Page<UserInfo> selectUsers(QueryRequest queryRequest);

    /**
     * 通过用户名获取用户
     * 
     * @param userName 用户名称
     * @return UserInfo
     */
    public UserInfo getUserByName(String userName);

    /** 通过用户id获取用户名称 */
    public String getUserNameById(String userId);

    /**
     * 更新用户信息
     * 
     * @param userInfo 用户信息对象
     */
    public void updateUser(UserInfo userInfo);

    /** 删除用户 */
    public void delete(String[] userIds);

    /**
     * 通过用户id获取用户列表
     * 
     * @param userIds 用户id集合
     * @return List<UserInfo>
     */
    public List<UserInfo> selectUserByIds(String[] userIds);

    /**
     * Takes the id as an int and no QueryRequest, unlike selectUsers.
     */
    public Page<UserInfo> queryUsersByDepartmentManagerId(int userId);

    /**
     * 判断用户是否拥有管理员权限
     *
     * @param userId 用户id
     * @return
     */
    public boolean isAdmin(String userId);
}
