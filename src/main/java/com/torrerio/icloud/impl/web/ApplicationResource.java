/*
 * Exposes REST endpoints over ApplicationComponent for reading, creating and changing applications
 * and moving them through their states, with the caller's name and administrator flag injected
 * into each method. Reads build a filter from query parameters and strip passwords from what they
 * return. Single-item reads go through find, which answers NotFoundException both for missing
 * applications and for ones owned by another user. Batch actions by non-administrators first pass
 * refuseOthers, while reject and accept are refused outright for them; both refusals return a
 * result carrying the NO_AUTHORITY message instead of throwing.
 */
package com.torrerio.icloud.impl.web;

import static com.torrerio.imanager.impl.resource.ComponentsImplResource.*;

import com.torrerio.icloud.commontypes.AcceptSetting;
import com.torrerio.icloud.commontypes.ApplicationInfo;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryApplicationsFilter;
import com.torrerio.icloud.commontypes.QueryApplicationsRequest;
import com.torrerio.icloud.commontypes.RejectSetting;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.TimelineEntry;
import com.torrerio.icloud.commontypes.UserId;
import com.torrerio.icloud.components.ApplicationComponent;
import com.torrerio.icloud.dao.TransactionDao;
import com.torrerio.icloud.impl.utils.RequestUtil;
import com.torrerio.icloud.security.annotations.Role;
import com.torrerio.icloud.security.annotations.User;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Users' applications for resources: a user applies (the application waits for review), revokes, changes, commits
 * again and deletes its own applications; an administrator accepts them, which provisions their nodes as a task
 * (transactionId, followed at /icloud/api/tasks), or rejects them. Passwords are not given out.
 */
public class ApplicationResource extends JaxrsResourceBase {

    /**
     * Resource type for which validate requires applyContent instead of nodeCount.
     */
    private static final String DATASERVICE = "DATASERVICE";

    /**
     * Both collaborators must be set through the setters before requests arrive; they are used
     * without null checks.
     */
    private ApplicationComponent component;
    private TransactionDao transactionDao;

    public void setComponent(ApplicationComponent component) {
        this.component = component;
    }

    public void setTransactionDao(TransactionDao transactionDao) {
        this.transactionDao = transactionDao;
    }

    /** All applications for an administrator, their own for the others. */
    @GET
    public Page<ApplicationInfo> getApplications(@Role("ADMIN") boolean isAdmin, @User String user,
            @Context HttpServletRequest request) {
        // Filter fields are filled from query parameters of the same names by RequestUtil.
        QueryApplicationsFilter filter = filter(request);
        UserInfo userInfo = new UserInfo(user, isAdmin);
        // Administrators query every application; others see only those whose userName equals
        // theirs.
        if (userInfo.isAdmin()) {
            return withoutPasswords(component.queryApplications(filter));
        }
        return withoutPasswords(component.queryApplicationsByUserName(userInfo.name, filter));
    }

    /**
     * The applications of the members of the department the user (an administrator may name one) manages, or the
     * user's own when it manages none.
     */
    @GET
    @Path("department")
    public Page<ApplicationInfo> getDepartmentApplications(@Role("ADMIN") boolean isAdmin, @User String user,
            @QueryParam("userName") String userName, @Context HttpServletRequest request) {
        UserInfo userInfo = new UserInfo(user, isAdmin);
        // Only an administrator may pick another user. A blank or missing userName falls back to
        // the caller, and a non-administrator's userName parameter is ignored.
        String name = userInfo.isAdmin() ? StringUtils.defaultIfBlank(userName, user) : userInfo.name;
        return withoutPasswords(component.queryApplications(new QueryApplicationsRequest(name, filter(request))));
    }

    /** The applications of the members of the departments the user manages and of their sub-departments. */
    @GET
    @Path("managed")
    public Page<ApplicationInfo> getManagedApplications(@Principal(UserId.class) UserId userId,
            @Context HttpServletRequest request) {
        // The principal's id, not the administrator role, decides which departments are included.
        return withoutPasswords(component.queryApplicationsByDepartmentManagerId(userId, filter(request)));
    }

    /** The resources the applications (ids: comma-separated) need; those of other users are left out. */
    @GET
    @Path("resources")
    public List<ResourceRequired> getResourceRequireds(@Role("ADMIN") boolean isAdmin, @User String user,
            @QueryParam("ids") String ids) {
        // Ids are kept trimmed and in request order. For "a, ,b,x", where b belongs to another
        // user and x is not found, a non-administrator keeps only a.
        List<String> visible = new ArrayList<String>();
        // A null ids parameter becomes an empty string, which splits to no ids. StringUtils.split
        // also drops empty tokens, such as the one in "a,,b".
        for (String id : StringUtils.split(StringUtils.defaultString(ids), ",")) {
            if (StringUtils.isNotBlank(id) && visible(component.getApplicationById(id.trim()), user, isAdmin)) {
                visible.add(id.trim());
            }
        }
        // Ids of other users' applications or of unfound ones are dropped silently rather than
        // reported.
        return component.getResourceRequireds(visible.toArray(new String[visible.size()]));
    }

    @GET
    @Path("{id}")
    public ApplicationInfo getApplication(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") String id) {
        // The password is nulled on the returned object itself.
        return withoutPassword(find(id, user, isAdmin));
    }

    @GET
    @Path("{id}/timeline")
    public List<TimelineEntry> getTimeline(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") String id) {
        // Ownership is checked through find before the timeline is read by the application's
        // timelineId.
        return transactionDao.getTimelineEntries(find(id, user, isAdmin).timelineId);
    }

    /** Applies: the application waits for review; an administrator may apply for another user. */
    @POST
    public MethodResult createApplication(@Role("ADMIN") boolean isAdmin, @User String user,
            ApplicationInfo applicationInfo) {
        // Invalid input returns before anything is logged or created.
        MethodResult result = validate(applicationInfo);
        if (!result.isSucceed) {
            return result;
        }
        UserInfo userInfo = new UserInfo(user, isAdmin);
        // A non-administrator always applies as itself, whatever userName the body names. An
        // administrator's blank userName defaults to its own name.
        applicationInfo.userName = userInfo.isAdmin() ? StringUtils.defaultIfBlank(applicationInfo.userName, user)
                : userInfo.name;
        logger.info(USER_OPERATE_INFO, user, messageConveyor.getMessage(OPERATE_ADD),
                messageConveyor.getMessage(APPLICATION), applicationInfo.resourceType + ":" + applicationInfo.nodeName);
        // resultId is read after the component call and is set even when the create reports
        // failure.
        result.isSucceed = component.createApplication(applicationInfo);
        result.resultId = applicationInfo.id;
        return result;
    }

    /** Changes an application that is neither waiting for review nor accepted. */
    @PUT
    @Path("{id}")
    public MethodResult updateApplication(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") String id, ApplicationInfo applicationInfo) {
        // Called only for its check: it throws NotFoundException, before validation, when the id
        // is missing or owned by someone else.
        find(id, user, isAdmin);
        MethodResult result = validate(applicationInfo);
        if (!result.isSucceed) {
            return result;
        }
        logger.info(USER_OPERATE_INFO, user, messageConveyor.getMessage(OPERATE_UPDATE),
                messageConveyor.getMessage(APPLICATION), id);
        result.isSucceed = component.updateApplication(id, applicationInfo);
        // A false from the component is reported with APPLICATION_NOT_SUPPORT_OPERATION, formatted
        // with the update operation.
        if (!result.isSucceed) {
            result.msg = messageConveyor.format(APPLICATION_NOT_SUPPORT_OPERATION,
                    messageConveyor.format(OPERATE_UPDATE));
        }
        result.resultId = id;
        return result;
    }

    @POST
    @Path("committed")
    public BatchOperationResult commit(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids) {
        // A non-null result means the batch names another user's application, and no id in it is
        // committed.
        BatchOperationResult refused = refuseOthers(ids, user, isAdmin);
        if (refused != null) {
            return refused;
        }
        // Logging follows the check, so refused batches leave no operation log.
        log(user, OPERATE_COMMIT, ids);
        return component.commit(ids);
    }

    @POST
    @Path("revoked")
    public BatchOperationResult revoke(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids) {
        BatchOperationResult refused = refuseOthers(ids, user, isAdmin);
        if (refused != null) {
            return refused;
        }
        log(user, OPERATE_REVOKE, ids);
        return component.revoke(ids);
    }

    @POST
    @Path("deleted")
    public BatchOperationResult delete(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids) {
        BatchOperationResult refused = refuseOthers(ids, user, isAdmin);
        if (refused != null) {
            return refused;
        }
        log(user, OPERATE_DELETE, ids);
        return component.delete(ids);
    }

    @POST
    @Path("rejected")
    public BatchOperationResult reject(@Role("ADMIN") boolean isAdmin, @User String user,
            RejectSetting rejectSetting) {
        // Non-administrators get the NO_AUTHORITY result before any log entry is written.
        if (!new UserInfo(user, isAdmin).isAdmin()) {
            return noAuthority();
        }
        // A null setting is still handed to the component, and the log line then shows null ids.
        log(user, OPERATE_REJECT, rejectSetting == null ? null : rejectSetting.ids);
        return component.reject(rejectSetting);
    }

    /** Accepts applications that wait for review: their nodes are asked for, their data granted. */
    @POST
    @Path("accepted")
    public BatchOperationResult accept(@Role("ADMIN") boolean isAdmin, @User String user,
            AcceptSetting acceptSetting) {
        if (!new UserInfo(user, isAdmin).isAdmin()) {
            return noAuthority();
        }
        log(user, OPERATE_ACCEPT, acceptSetting == null ? null : acceptSetting.ids);
        try {
            // Only an IllegalArgumentException from the component becomes a result carrying its
            // message, logged at debug level; any other exception propagates.
            return component.accept(acceptSetting);
        } catch (IllegalArgumentException e) {
            logger.debug(e.getMessage(), e);
            BatchOperationResult result = new BatchOperationResult();
            result.msg = e.getMessage();
            return result;
        }
    }

    /**
     * Unknown ids and other users' applications (for non-administrators) both raise
     * NotFoundException, so the caller cannot tell them apart.
     */
    private ApplicationInfo find(String id, String user, boolean isAdmin) {
        ApplicationInfo applicationInfo = component.getApplicationById(id);
        if (!visible(applicationInfo, user, isAdmin)) {
            throw new NotFoundException("No application " + id);
        }
        return applicationInfo;
    }

    /**
     * An application is visible when it was found and either the caller is an administrator or its
     * name equals the application's userName exactly, case included.
     */
    private static boolean visible(ApplicationInfo applicationInfo, String user, boolean isAdmin) {
        return applicationInfo != null
                && (new UserInfo(user, isAdmin).isAdmin() || StringUtils.equals(applicationInfo.userName, user));
    }

    /**
     * Returns null to let the batch go on. Administrators pass, as do empty or null id arrays.
     */
    private BatchOperationResult refuseOthers(String[] ids, String user, boolean isAdmin) {
        if (new UserInfo(user, isAdmin).isAdmin() || ArrayUtils.isEmpty(ids)) {
            return null;
        }
        // A single id of another user's application refuses the whole batch. Ids not found pass
        // here and are left to the component.
        for (String id : ids) {
            ApplicationInfo applicationInfo = component.getApplicationById(id);
            if (applicationInfo != null && !StringUtils.equals(applicationInfo.userName, user)) {
                return noAuthority();
            }
        }
        return null;
    }

    /**
     * Returns a fresh result whose only set field is the NO_AUTHORITY message.
     */
    private BatchOperationResult noAuthority() {
        BatchOperationResult result = new BatchOperationResult();
        result.msg = messageConveyor.format(NO_AUTHORITY);
        return result;
    }

    /**
     * Checks in order and reports only the first problem: a missing body, a blank resourceType,
     * then applyContent for DATASERVICE or a positive nodeCount for every other type.
     */
    private MethodResult validate(ApplicationInfo applicationInfo) {
        MethodResult result = new MethodResult();
        if (applicationInfo == null) {
            result.msg = messageConveyor.format(PARAMETER_ILLEGAL, ApplicationInfo.class.getSimpleName());
        } else if (StringUtils.isBlank(applicationInfo.resourceType)) {
            result.msg = messageConveyor.format(PARAMETER_ILLEGAL, "resourceType");
        } else if (DATASERVICE.equals(applicationInfo.resourceType)) {
            if (StringUtils.isBlank(applicationInfo.applyContent)) {
                result.msg = messageConveyor.format(PARAMETER_ILLEGAL, "applyContent");
            }
        } else if (applicationInfo.nodeCount <= 0) {
            result.msg = messageConveyor.format(PARAMETER_ILLEGAL, "nodeCount");
        }
        // Success is derived from the absence of a message, so every failing branch must set msg.
        result.isSucceed = StringUtils.isEmpty(result.msg);
        return result;
    }

    /**
     * Ids are joined with commas, so [a, b] logs "a,b"; a null array logs null.
     */
    private void log(String user, ComponentsImplResource operation, String[] ids) {
        logger.info(USER_OPERATE_INFO, user, messageConveyor.getMessage(operation),
                messageConveyor.getMessage(APPLICATION), StringUtils.join(ids, ","));
    }

    private static QueryApplicationsFilter filter(HttpServletRequest request) {
        return RequestUtil.simpleParseRequestParameter(request, QueryApplicationsFilter.class);
    }

    /**
     * Nulls passwords in place on each listed item. A null page or null list is returned
     * unchanged.
     */
    private static Page<ApplicationInfo> withoutPasswords(Page<ApplicationInfo> page) {
        if (page != null && page.getList() != null) {
            for (ApplicationInfo applicationInfo : page.getList()) {
                withoutPassword(applicationInfo);
            }
        }
        return page;
    }

    private static ApplicationInfo withoutPassword(ApplicationInfo applicationInfo) {
        if (applicationInfo != null) {
            applicationInfo.password = null;
        }
        return applicationInfo;
    }
}
