/*
 * Exposes user listing, creation, update and batch deletion over HTTP, passing each call to the
 * injected UserComponent. Which users are listed depends on the caller's permissions, and deletion
 * refuses any list that includes the caller's own account.
 */
package com.torrerio.imanager.impl.web;

import com.google.common.base.Preconditions;
import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.jerse2ext.annotations.ResponseStatus;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.components.UserComponent;
import com.torrerio.imanager.security.core.UserId;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.shiro.subject.Subject;

public class UserResource {

    private UserComponent component;

    public void setComponent(UserComponent value) {
        this.component = value;
    }

    @GET
    public Page<UserInfo> getAllUsers(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject,
                                      @Principal(UserId.class) UserId uid) {
        // Holders of "users:queryall" get every user through a query with pageSize -1. Everyone
        // else gets only the users found for their own id as department manager.
        if (subject.isPermitted("users:queryall")) {
            QueryRequest request = new QueryRequest();
            request.pageSize = -1;
            return getComponent().queryUsers(request);
        }
        return getComponent().queryUsersByDepartmentManagerId(uid.value);
    }

    @POST
    @ResponseContent(MethodResult.TrueMethodResult.class)
    @ResponseStatus(201)
    public int addUserInfo(UserInfo info) {
        return getComponent().addUserInfo(info);
    }

    @PUT
    @Path("{id}")
    public Void updateUserInfo(@PathParam("id") int id, UserInfo info) {
        // The id from the path overwrites any id in the body, so the URL decides which record is
        // updated.
        info.id = id;
        getComponent().updateUserInfo(info);
        return null;
    }

    @POST
    @Path("deleted")
    public BatchOperationResult delete(@Principal(UserId.class) UserId currentUser, String[] ids) {
        // Compares the caller's id, as a decimal string, with each entry. For user 7 the list
        // ["3","7"] is rejected with IllegalArgumentException before anything is deleted, while
        // "07" would not match.
        Preconditions.checkArgument(!ArrayUtils.contains(ids, String.valueOf(currentUser.value)),
                "It is not allowed to delete your account!");
        return getComponent().delete(ids);
    }

    private UserComponent getComponent() {
        return component;
    }
}
