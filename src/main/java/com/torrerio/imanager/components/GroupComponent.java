package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.GroupInfo;
import com.torrerio.imanager.commontypes.GroupMemberEntity;
import com.torrerio.imanager.commontypes.GroupMemberInfo;
import com.torrerio.imanager.commontypes.QueryRequestByUser;

import java.util.List;

/**
 * Group ids are long. Batch start, stop and restart return a BatchOperationResult, while update
 * and delete return nothing.
 */
public interface GroupComponent {
    /**
     * 获取所有组
     */
    Page<GroupInfo> queryAllGroups(QueryRequestByUser request);

    /**
     * 条件查询组
     *
     * @param request
     * @return
     */
    Page<GroupInfo> queryGroups(QueryRequestByUser request);

    /**
     * 查询单个组
     *
     * @return
     */
    GroupInfo getGroupById(long groupId);

    /**
     * 通过Ids 查询
     *
     * @param groupIds
     * @return
     */
    List<GroupInfo> getGroupByIds(long[] groupIds);

    /**
     * 查询组成员
     *
     * @param groupId
     * @return
     */
    List<GroupMemberInfo> getGroupMembers(long groupId);

    /**
     * 新增组
     *
     * @param groupInfo
     * @return
     */
    long addGroupInfo(GroupInfo groupInfo);

    /**
     * 删除组
     *
     * @param groupIds
     */
    void deleteGroups(List<Long> groupIds);

    /**
     * 更新组信息
     *
     * @param groupInfo
     */
    void updateGroupInfo(GroupInfo groupInfo);

    /**
     * 更新组成员
     *
     * @param groupId
     * @param memberEntities
     */
    void updateGroupMembers(long groupId, GroupMemberEntity[] memberEntities);

    /**
     * 停止应用集
     *
     * @param groupId
     * @param ids
     */
    BatchOperationResult stopApp(long groupId, GroupMemberEntity[] ids);

    /**
     * 启动应用集（多应用集）
     *
     * @param groupId
     * @param ids
     */
    BatchOperationResult startApp(long groupId, GroupMemberEntity[] ids);

    /**
     * 重启多应用集
     *
     * @param groupId
     * @param ids
     */
    BatchOperationResult restartApp(long groupId, GroupMemberEntity[] ids);

    /**
     * 查询可用成员
     * @param isAdmin
     * @param userId
     * @return
     */
    List<GroupMemberInfo> getAvailableMembers(boolean isAdmin, int userId);

}
