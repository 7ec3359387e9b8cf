package com.torrerio.imanager.dao.mapper;

import com.torrerio.imanager.commontypes.GroupInfo;
import com.torrerio.imanager.commontypes.GroupMemberEntity;
import com.torrerio.imanager.commontypes.QueryRequestByUser;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 视角组管理数据访问层
 *
 */
public interface GroupMapper {

    /**
     * 插入视角组信息
     *
     *
     * @param group 视角组对象
     * @return int
     */
    public int insertGroupInfo(GroupInfo group);

    /**
     * 获取当前用户的所有视角组
     *
     * @param queryRequest 查询请求对象
     */
    public List<GroupInfo> selectGroups(QueryRequestByUser queryRequest);

    /**
     * 获取当前用户的所有视角组个数
     *
     * @param queryRequest 查询请求对象
     */
    Integer selectGroupsCount(QueryRequestByUser queryRequest);

    /**
     * 通过视角组id获取视角组信息
     *
     * @param id 视角组id
     * @return
     */
    GroupInfo getGroupById(long id);

    /**
     * 通过视角组id数组获取视角组信息
     *
     * @param id 组id数组
     * @return GroupInfo集合
     */
    List<GroupInfo> getGroupByIds(long[] id);

    /**
     * 通过视角组id获取视角组成员信息数据
     *
     * @param id 组id
     * @return List<GroupMemberEntity>
     */
    List<GroupMemberEntity> getGroupMembers(long id);

    /**
     * 删除视角组表数据
     *
     * @param ids 组id集合
     */
    void deleteGroups(List<Long> ids);

    /**
     * 删除视角组成员表数据
     *
     * @param id 组id
     */
    void deleteGroupMembers(long id);

    /**
     * 更新修改组信息表数据
     *
     * @param group 组信息
     */
    void updateGroupInfo(GroupInfo group);

    /**
     * 保存视角组成员表数据
     *
     * @param groupId    组id
     * @param memberId   成员id
     * @param memberType 成员类型
     */
    void insertGroupMembers(@Param("groupId") long groupId, @Param("memberId") long memberId,
            @Param("memberType") String memberType);

    /**
     * 获取所有的组成员数据
     *
     * @return 组成员数据
     */
    List<GroupMemberEntity> getAllGroupMembers();

    /**
     * 删除指定id的组成员数据
     *
     * @param groupIds 组id集合
     */
    void deleteGroupmembersByIds(List<Long> groupIds);

    /**
     * 删除视角组成员表中指定appid配置的数据
     *
     * @param asList appid集合
     */
    void deleteMembersByAppIds(List<String> asList);

    /**
     * 删除节点对应的app和组成员表中的信息
     *
     * @param ids 应用节点ids
     */
    void deleteMembersByNodeIds(List<String> ids);
}
