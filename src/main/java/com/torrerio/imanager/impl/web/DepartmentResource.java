/*
 * Manages departments and their membership over REST, delegating every call to an injected
 * DepartmentComponent. Mutating endpoints set isSucceed true only after the component returns, so
 * failures surface as exceptions. Member lists are unpaged, and the bare "members" path lists
 * users who belong to no department. Member add and remove both take user ids as an int array in
 * the body, and the department id comes from the path.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.components.DepartmentComponent;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class DepartmentResource {

    private DepartmentComponent departmentComponent;

    /**
     * Used by every endpoint; the component must be injected through setComponent before any
     * request.
     */
    public DepartmentComponent getComponent() {
        return departmentComponent;
    }

    public void setComponent(DepartmentComponent component) {
        this.departmentComponent = component;
    }

    @GET
    public List<DepartmentInfo> getAllDepartments() {
        return getComponent().getAllDepartments();
    }

    @POST
    public MethodResult addDepartment(DepartmentInfo departmentInfo) {
        MethodResult result = new MethodResult();
        int departmentId = getComponent().addDepartment(departmentInfo);

        // The new department id travels back as text in msg, e.g. id 12 becomes "12";
        // GroupResource returns its new id in resultId instead.
        result.msg = String.valueOf(departmentId);
        result.isSucceed = true;
        return result;
    }

    @PUT
    @Path("{id}")
    public MethodResult updateDepartment(@PathParam("id") int id, DepartmentInfo departmentInfo) {
        MethodResult result = new MethodResult();
        // The path id overwrites any id in the body, so the URL decides which department is
        // updated.
        departmentInfo.id = id;

        getComponent().updateDepartment(departmentInfo);

        result.isSucceed = true;
        return result;
    }

    @POST
    @Path("deleted")
    public MethodResult deleteDepartments(String[] departmentIds) {
        MethodResult result = new MethodResult();
        // isSucceed is set only after deleteDepartments returns; the string ids from the body pass
        // through unchanged.
        getComponent().deleteDepartments(departmentIds);
        result.isSucceed = true;
        return result;
    }

    @GET
    @Path("members")
    public Page<UserInfo> getNotAssignUsers() {
        QueryRequest queryRequest = new QueryRequest();
        // Unpaged request, so all unassigned users come back in one page.
        queryRequest.pageSize = -1;
        return getComponent().getNotAssignUsers(queryRequest);
    }

    @GET
    @Path("{id}/members")
    public Page<UserInfo> getMembers(@PathParam("id") int id) {
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = -1;
        // Unpaged request for the members of the department named in the path.
        return getComponent().getDepartmentMembers(id, queryRequest);
    }

    @POST
    @Path("{id}/members")
    public MethodResult addMember(@PathParam("id") int id, int[] userIds) {
        MethodResult result = new MethodResult();
        // The user ids in the body are added to the department given by the path id.
        getComponent().addDepartmentMembers(id, userIds);
        result.isSucceed = true;
        return result;
    }

    @POST
    @Path("{id}/members/remove")
    public MethodResult removeMember(@PathParam("id") int id, int[] userIds) {
        MethodResult result = new MethodResult();
        // Removal uses its own POST path, "members/remove", with the same body shape as addMember.
        getComponent().removeDepartmentMembers(id, userIds);
        result.isSucceed = true;
        return result;
    }
}
