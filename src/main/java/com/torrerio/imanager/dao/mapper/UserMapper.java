package com.torrerio.imanager.dao.mapper;

import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserMapper {
    int insertUser(UserInfo userInfo);

    /**
     * 根据用户名查找用户
     *
     * @param userName 用户名
     */
    UserInfo getUserByName(String userName);

    /**
     * 根据用户 ID 得到用户名
     *
     * @param userId 用户 ID
     */
    String getUserNameById(String userId);

    int updateUser(UserInfo userInfo);

    List<UserInfo> selectUserByIds(String[] userIds);

    List<UserInfo> selectUsers(QueryRequest queryRequest);

    /**
     * Pairs with selectUsers on the same QueryRequest to give a page total.
     */
    int selectUsersCount(QueryRequest queryRequest);

    int deleteUsers(String[] userIds);

    /**
     * 根据用户 ID 删除用户在表 OperationControl 里的记录
     *
     * @param userIds 用户 ID 数组
     */
    void deletePermission(String[] userIds);

    void deleteExternalAdmin(String[] userIds);

    /**
     * 判断该用户是否是管理员
     *
     * @param userId 用户 ID
     * @return 返回等于 true 则为管理员, 否则不是
     */
    boolean isAdmin(String userId);

    int insertUserIfAbsent(UserInfo userInfo);

    int insertPermission(@Param("UserId") int userId, @Param("expression") String expression);

    int insertExternalAdmin(int userId);


}
