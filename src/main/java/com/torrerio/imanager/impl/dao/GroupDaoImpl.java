/*
 * Stores and reads groups and their member links through an injected GroupMapper, adding id
 * assignment, paging and empty-input guards on top of the mapper calls. Group ids come from
 * IdGenerator, not from the insert. Removing groups clears their member rows first. Member links
 * are keyed by group id, member id and a member type string, and can be removed by member, by app
 * ids or by node ids.
 */
package com.torrerio.imanager.impl.dao;

import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.GroupInfo;
import com.torrerio.imanager.commontypes.GroupMemberEntity;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.dao.GroupDao;
import com.torrerio.imanager.dao.mapper.GroupMapper;
import com.torrerio.imanager.util.IdGenerator;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class GroupDaoImpl implements GroupDao{
    private GroupMapper groupMapper;
    public GroupDaoImpl( GroupMapper groupMapper ){
        this.groupMapper = groupMapper;
    }

    /**
     * Builds the page from two queries on the same request: one returns the rows and a separate
     * count query returns the total, so the total is not the size of the returned list.
     */
    @Override
    public Page<GroupInfo> getGroups( QueryRequestByUser queryRequest ){
        Page<GroupInfo> page = new Page<>();
        List<GroupInfo> list = groupMapper.selectGroups( queryRequest );
        page.setList( list );
        page.setTotal( groupMapper.selectGroupsCount( queryRequest ) );
        return page;
    }

    public GroupInfo getGroupById( long groupId ){
        return groupMapper.getGroupById( groupId );
    }

    public List<GroupInfo> getGroupByIds( long[] groupIds ){
        return groupMapper.getGroupByIds( groupIds );
    }

    public List<GroupMemberEntity> getGroupMembers( long groupId ){
        return groupMapper.getGroupMembers( groupId );
    }

    /**
     * Sets a generated id on the caller's object before inserting, so the object carries that id
     * even when the insert fails. Returns the id when at least one row was written and otherwise
     * throws IllegalStateException.
     */
    public long addGroupInfo( GroupInfo groupInfo ){
        long groupId = IdGenerator.next();
        groupInfo.setId( groupId );
        int ret = groupMapper.insertGroupInfo( groupInfo );
        if( ret > 0 ){
            return groupId;
        }

        throw new IllegalStateException();
    }

    /**
     * Member rows are deleted first so that no member link is left pointing at a deleted group. A
     * null or empty list issues no statement.
     */
    public void deleteGroups(List<Long> groupIds){
        if (CollectionUtils.isNotEmpty(groupIds)){
            groupMapper.deleteGroupmembersByIds( groupIds );
            groupMapper.deleteGroups( groupIds );
        }
    }

    public void updateGroupInfo( GroupInfo groupInfo ){
        groupMapper.updateGroupInfo( groupInfo );
    }

    public void insertGroupMembers( long groupId,long memberId,String memberType ){
        groupMapper.insertGroupMembers( groupId,memberId,memberType );
    }

    public void deleteGroupMembers(long memberId) {
        groupMapper.deleteGroupMembers(memberId);
    }

    public List<GroupMemberEntity> getAllGroupMembers(){
        return groupMapper.getAllGroupMembers();
    }

    /**
     * A null or empty list returns without touching the mapper. The same holds for
     * deleteMembersByNodeIds.
     */
    public void deleteMembersByAppIds( List<String> appIds ){
        if (CollectionUtils.isNotEmpty(appIds) ){
            groupMapper.deleteMembersByAppIds( appIds );
        }
    }

    public void deleteMembersByNodeIds( List<String> nodeIds ){
        if (CollectionUtils.isNotEmpty(nodeIds)){
            groupMapper.deleteMembersByNodeIds( nodeIds );
        }
    }
}
