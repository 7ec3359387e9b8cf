package com.torrerio.imanager.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.GroupInfo;
import com.torrerio.imanager.commontypes.GroupMemberEntity;
import com.torrerio.imanager.commontypes.QueryRequestByUser;

import java.util.List;

/**
 * Group ids are longs here, unlike the string ids in most other DAOs. deleteGroups takes a
 * List<Long>, and member removal by app or node takes List<String>.
 */
public interface GroupDao {

    /**
     * 查询用户组
     * 
     * @param query
     *            QueryRequestByUser
     * @return Page<GroupInfo>
     */
    public Page<GroupInfo> getGroups(final QueryRequestByUser query);

    /**
     * 根据id查用户组
     * 
     * @param id
     *            long
     * @return GroupInfo
     */
    public GroupInfo getGroupById(final long id);

    /**
     * 根据id批量查用户组
     * 
     * @param ids
     *            long[]
     * @return List<GroupInfo>
     */
    public List<GroupInfo> getGroupByIds(final long[] ids);

    /**
     * 查询用户组成员
     * 
     * @param id
     *            long
     * @return List<GroupMemberEntity>
     */
    public List<GroupMemberEntity> getGroupMembers(final long id);

    /**
     * 添加用户组
     * 
     * @param groupInfo
     *            GroupInfo
     * @return long
     */
    public long addGroupInfo(final GroupInfo groupInfo);

    /**
     * 删除用户组
     * 
     * @param id
     *            List<Long>
     */
    public void deleteGroups(final List<Long> id);

    /**
     * 更新用户组
     * 
     * @param groupInfo
     *            GroupInfo
     */
    public void updateGroupInfo(final GroupInfo groupInfo);

    /**
     * 添加用户组成员
     * 
     * @param groupId
     *            long
     * @param userId
     *            long
     * @param type
     *            String
     */
    public void insertGroupMembers(final long groupId, final long userId, final String type);

    /**
     * 删除用户组成员
     * 
     * @param id
     *            long
     */
    public void deleteGroupMembers(final long id);

    /**
     * Returns members of every group in one call, with no id filter.
     */
    public List<GroupMemberEntity> getAllGroupMembers();

    /**
     * 根据appIds批量删除用户组人员
     * 
     * @param appIds
     */
    public void deleteMembersByAppIds(final List<String> appIds);

    /**
     * Same removal as deleteMembersByAppIds, keyed by node ids instead.
     */
    public void deleteMembersByNodeIds(final List<String> nodeIds);
}
