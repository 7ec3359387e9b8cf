/*
 * Manages groups, their members and batch member actions, delegating everything to an injected
 * GroupComponent. Listing depends on the caller: admins get every group, while others get the
 * groups queried by their own user id. Per-group endpoints carry "objects:${#id}:view", with the
 * id bound through @Alias to the path id or to the id array in the body. Endpoints returning Void
 * take their response content from @ResponseContent. The stop, start and restart endpoints return
 * the component's BatchOperationResult.
 */
package com.torrerio.imanager.impl.web;

import com.google.common.collect.Lists;
import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.GroupInfo;
import com.torrerio.imanager.commontypes.GroupMemberEntity;
import com.torrerio.imanager.commontypes.GroupMemberInfo;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.components.GroupComponent;
import com.torrerio.imanager.security.core.UserId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class GroupResource {

    private GroupComponent groupComponent;

    public void setGroupComponent(GroupComponent component) {
        groupComponent = component;
    }

    @GET
    public Page<GroupInfo> getGroups(@Role("ADMIN") boolean isAdmin, @Principal(UserId.class) UserId thisUserId) {
        // The helper yields an unpaged request; the admin branch sends it without a user id, and
        // the other branch adds the caller's id first.
        QueryRequestByUser queryRequest = createQueryRequest();

        if (isAdmin) {
            return groupComponent.queryAllGroups(queryRequest);
        }

        queryRequest.userId = thisUserId.value;
        return groupComponent.queryGroups(queryRequest);

    }

    @GET
    @Path("{id}")
    @PermissionExpression("objects:${#id}:view")
    public GroupInfo getGroupInfo(@Alias("id") @PathParam("id") long  groupId) {
        GroupInfo group = groupComponent.getGroupById(groupId);
        // A missing group raises IllegalArgumentException instead of returning a null body.
        if (group == null) {
            throw new IllegalArgumentException("group do not exist!");
        }
        return group;
    }

    @GET
    @Path("{id}/members")
    @PermissionExpression("objects:${#id}:view")
    public List<GroupMemberInfo> getGroupMembers(@Alias("id") @PathParam("id") long groupId) {
        return groupComponent.getGroupMembers(groupId);
    }

    @GET
    @Path("availableMembers")
    public List<GroupMemberInfo> getAvailableMembers(@Role("ADMIN") boolean isAdmin, @Principal(UserId.class) UserId thisUserId){
        // There is no group id here, so no permission expression applies; the role flag and the
        // caller's id are both handed to the component to choose the members.
        return groupComponent.getAvailableMembers(isAdmin, thisUserId.value);
    }



    @POST
    public MethodResult addGroupInfo(GroupInfo groupInfo, @Principal(UserId.class) UserId thisUserId) {
        MethodResult result = new MethodResult();
        // The owner is taken from the principal and overwrites any userId sent in the body.
        groupInfo.userId = thisUserId.value;
        long groupId = groupComponent.addGroupInfo(groupInfo);

        // The new id is returned as text in resultId, e.g. 15 becomes "15".
        result.resultId = String.valueOf(groupId);
        result.isSucceed = true;
        return result;
    }

    @POST
    @Path("deleted")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    @PermissionExpression("objects:${#id}:view")
    public Void deleteGroups(@Alias("id") Long[] ids) {
        ArrayList<Long> longValueList = Lists.newArrayList();
        // The array is copied into a list because deleteGroups takes a list; an empty array gives
        // an empty list, and a null array makes addAll throw.
        Collections.addAll(longValueList, ids);
        groupComponent.deleteGroups(longValueList);
        return null;
    }

    @PUT
    @Path("{id}")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    @PermissionExpression("objects:${#id}:view")
    public Void updateGroupInfo(@Alias("id") @PathParam("id") long groupId, GroupInfo groupInfo) {
        // The path id overwrites the body id, so the update applies to the group that passed the
        // permission check.
        groupInfo.id = groupId;
        groupComponent.updateGroupInfo(groupInfo);

        return null;
    }

    @PUT
    @Path("{id}/members")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    @PermissionExpression("objects:${#id}:view")
    public Void updateGroupMembers(@Alias("id") @PathParam("id") long groupId, GroupMemberEntity[] members) {
        // The member entities from the body are passed with the path group id; the success body
        // comes from @ResponseContent.
        groupComponent.updateGroupMembers(groupId, members);
        return null;
    }

    @POST
    @Path("{id}/members/stopped")
    @PermissionExpression("objects:${#id}:view")
    public BatchOperationResult stop(@Alias("id") @PathParam("id") long groupId, GroupMemberEntity[] members){
        // Each member entity in the body is handed to stopApp, and its per-item batch result is
        // returned unchanged; start and restart below work the same way.
        return groupComponent.stopApp(groupId,members);
    }

    @POST
    @Path("{id}/members/started")
    @PermissionExpression("objects:${#id}:view")
    public BatchOperationResult start(@Alias("id") @PathParam("id") long groupId, GroupMemberEntity[] members){
        return groupComponent.startApp(groupId,members);
    }

    @POST
    @Path("{id}/members/restart")
    @PermissionExpression("objects:${#id}:view")
    public BatchOperationResult restart(@Alias("id") @PathParam("id") long groupId, GroupMemberEntity[] members){
        return groupComponent.restartApp(groupId,members);
    }



    /**
     * Shared by getGroups; the -1 page size matches the other unpaged list requests in these
     * resources.
     */
    private QueryRequestByUser createQueryRequest() {
        QueryRequestByUser queryRequest = new QueryRequestByUser();
        queryRequest.pageSize = -1;
        return queryRequest;
    }
}
