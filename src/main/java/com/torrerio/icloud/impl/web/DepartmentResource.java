/*
 * Exposes department endpoints over DepartmentComponent: the caller's managed department ids, a
 * department's members, and administrator-only changes to members, managers and the departments
 * themselves. Each membership change goes through change, which runs check, then a department
 * existence lookup through DepartmentDao, and only then logs and runs the deferred component call.
 * deleteDepartments uses check alone. Refusals come back as a MethodResult with a message, except
 * when reading members, which throws ForbiddenException.
 */
package com.torrerio.icloud.impl.web;

import static com.torrerio.imanager.impl.resource.ComponentsImplResource.*;

import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.UserId;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.components.DepartmentComponent;
import com.torrerio.icloud.dao.DepartmentDao;
import com.torrerio.icloud.impl.utils.RequestUtil;
import com.torrerio.icloud.security.annotations.Role;
import com.torrerio.icloud.security.annotations.User;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Members and managers of the departments (made at /web/api/departments). A manager may view what the members of
 * its department and of the departments below it own; only an administrator changes members and managers.
 */
public class DepartmentResource extends JaxrsResourceBase {

    /**
     * Must be set through the setters before requests arrive. departmentDao is used only to
     * confirm that a department exists.
     */
    private DepartmentComponent component;
    private DepartmentDao departmentDao;

    public void setComponent(DepartmentComponent component) {
        this.component = component;
    }

    public void setDepartmentDao(DepartmentDao departmentDao) {
        this.departmentDao = departmentDao;
    }

    /** The ids of the departments the user manages, with those below them. */
    @GET
    @Path("managed")
    public List<Integer> getManagedDepartments(@Principal(UserId.class) UserId userId) {
        return component.getManagedDepartmentId(userId);
    }

    /** The members of a department, for an administrator and for those who manage it. */
    @GET
    @Path("{id}/members")
    public Page<UserInfo> getMembers(@Role("ADMIN") boolean isAdmin, @Principal(UserId.class) UserId userId,
            @PathParam("id") int id, @Context HttpServletRequest request) {
        // Administrators skip the lookup. For others, the int id is boxed, so contains compares
        // values against the Integer ids.
        if (!isAdmin && !component.getManagedDepartmentId(userId).contains(id)) {
            throw new ForbiddenException(messageConveyor.format(NO_AUTHORITY));
        }
        // Paging fields come from query parameters of the same names, via RequestUtil.
        return component.getMembers(id, RequestUtil.simpleParseRequestParameter(request, QueryRequest.class));
    }

    @POST
    @Path("{id}/members")
    public MethodResult addMembers(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id") final int id,
            final int[] userIds) {
        // id and userIds are final so the anonymous Runnable can capture them; the call runs only
        // if change lets it.
        return change(isAdmin, user, "added members to", id, userIds, new Runnable() {
            @Override
            public void run() {
                component.addMembers(id, userIds);
            }
        });
    }

    @POST
    @Path("{id}/members/removed")
    public MethodResult removeMembers(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") final int id, final int[] userIds) {
        return change(isAdmin, user, "removed members from", id, userIds, new Runnable() {
            @Override
            public void run() {
                component.removeMembers(id, userIds);
            }
        });
    }

    @POST
    @Path("{id}/managers")
    public MethodResult addManagers(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") final int id, final int[] userIds) {
        return change(isAdmin, user, "added managers to", id, userIds, new Runnable() {
            @Override
            public void run() {
                component.addManagers(id, userIds);
            }
        });
    }

    @POST
    @Path("{id}/managers/removed")
    public MethodResult removeManagers(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") final int id, final int[] userIds) {
        return change(isAdmin, user, "removed managers from", id, userIds, new Runnable() {
            @Override
            public void run() {
                component.removeManagers(id, userIds);
            }
        });
    }

    /** Deletes departments with those below them; their managers no longer view what the members own. */
    @POST
    @Path("deleted")
    public MethodResult deleteDepartments(@Role("ADMIN") boolean isAdmin, @User String user, final int[] ids) {
        // Unlike change, no existence check is made here; only administrator rights and a
        // non-empty id array are required.
        MethodResult result = check(isAdmin, ids, "ids");
        if (result.isSucceed) {
            // ArrayUtils.toString renders ids in braces, for example {3,5}.
            logger.info("user (" + user + ") deleted departments " + ArrayUtils.toString(ids));
            component.deleteDepartments(ids);
        }
        return result;
    }

    private MethodResult change(boolean isAdmin, String user, String operation, int id, int[] userIds,
            Runnable change) {
        MethodResult result = check(isAdmin, userIds, "userIds");
        // Existence is looked up only after check passes, so a refused caller never reaches the
        // DAO.
        if (result.isSucceed && departmentDao.selectDepartmentById(id) == null) {
            result.isSucceed = false;
            // An unknown department id fails with NO_EXIST before anything is logged or changed.
            result.msg = messageConveyor.format(NO_EXIST);
        }
        if (result.isSucceed) {
            logger.info("user (" + user + ") " + operation + " department " + id + ": "
                    + ArrayUtils.toString(userIds));
            // The component's outcome is not inspected: the result reports success unless the call
            // throws.
            change.run();
        }
        return result;
    }

    private MethodResult check(boolean isAdmin, int[] ids, String name) {
        MethodResult result = new MethodResult();
        // The administrator test comes first, so a non-administrator with an empty array gets
        // NO_AUTHORITY rather than PARAMETER_ILLEGAL. The name argument labels the offending
        // parameter in the message.
        if (!isAdmin) {
            result.msg = messageConveyor.format(NO_AUTHORITY);
        } else if (ArrayUtils.isEmpty(ids)) {
            result.msg = messageConveyor.format(PARAMETER_ILLEGAL, name);
        } else {
            result.isSucceed = true;
        }
        return result;
    }
}
