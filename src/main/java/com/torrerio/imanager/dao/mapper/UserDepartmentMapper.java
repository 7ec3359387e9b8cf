/*
 * MyBatis mapper for user-department membership. It covers inserts and deletes, removal of members
 * and managers by user ids, and an update taking a new department id plus a list of department
 * ids. It also pages user listings, each with a count that takes identical arguments.
 */
package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.UserDepartmentInfo;
import com.torrerio.imanager.commontypes.UserInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserDepartmentMapper {

    int insertUserDepartment(UserDepartmentInfo userDepartmentInfo);



    int deleteDepartmentUser(UserDepartmentInfo userDepartmentInfo);

    int removeDepartmentMembersByUserIds(String[] userIds);

    int removeDepartmentManagersByUserIds(String[] userIds);

    /**
     * The Java list depIds is bound under the name departmentIds.
     */
    int updateDepartmentUser(@Param("newDepartmentId")int newDepartmentId,@Param("departmentIds") List<String> depIds);

    /**
     * Returns null when the user has no department row.
     */
    String selectDepartmentId(String userId);

    List<String> selectUserIdsByDepartmentId(String depId);

    /**
     * selectAvaliableUsersCount takes the same arguments, including currentPage and pageSize, so
     * one set of values can feed both calls.
     */
    List<UserInfo> selectAvaliableUsers(@Param("currentPage")int currentPage,@Param("pageSize") int pageSize,@Param("userOnlyInOneDepartment") boolean userOnlyInOneDepartment);

    int selectAvaliableUsersCount(@Param("currentPage")int currentPage,@Param("pageSize") int pageSize,@Param("userOnlyInOneDepartment") boolean userOnlyInOneDepartment);

    /**
     * Same parameters as selectAvaliableUsers plus departmentId, again paired with a count that
     * takes identical arguments.
     */
    List<UserInfo> selectDepartmentUsers(@Param("currentPage")int currentPage,@Param("pageSize") int pageSize,@Param("userOnlyInOneDepartment") boolean userOnlyInOneDepartment,@Param("departmentId") int  departmentId);

    int selectDepartmentUsersCount(@Param("currentPage")int currentPage,@Param("pageSize") int pageSize,@Param("userOnlyInOneDepartment") boolean userOnlyInOneDepartment,@Param("departmentId") int  departmentId);

    List<String> selectUserIdsByDepartmentIds(List<String> depIds);

    /**
     * Takes the user id as an int, whereas selectDepartmentId takes a String user id.
     */
    List<String> selectDepartmentIdByManagerId(int userId);

}
