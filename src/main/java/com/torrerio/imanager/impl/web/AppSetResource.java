/*
 * Serves app sets over REST, with every operation delegated to an injected AppSetComponent. Most
 * per-set endpoints carry the permission expression "objects:${#id}:view", whose id is bound
 * through @Alias to a path or query parameter. Boolean outcomes from the component are wrapped in
 * MethodResult, and failure texts are formatted by a shared MessageConveyor. Creation runs two
 * pre-checks, Docker IP reachability and then exposed-port conflict, before calling create.
 * Listing returns all sets to admins and a per-user set otherwise.
 */
package com.torrerio.imanager.impl.web;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetBasicInfo;
import com.torrerio.imanager.commontypes.AppSetCreateRequest;
import com.torrerio.imanager.commontypes.AppSetDetailPage;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.AppSetResult;
import com.torrerio.imanager.commontypes.FTPInfo;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceInfo;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.ScaleThresholdEntity;
import com.torrerio.imanager.components.AppSetComponent;
import com.torrerio.imanager.impl.resource.RestResourcei18nResource;
import com.torrerio.imanager.security.core.UserId;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

public class AppSetResource {

    private AppSetComponent appSetComponent;

    /**
     * Static formatter shared by every instance, keyed by RestResourcei18nResource constants; it
     * is used only for the failure messages in create and checkScaleContainerPort.
     */
    private static MessageConveyor<RestResourcei18nResource> messageConveyor = new MessageConveyor<RestResourcei18nResource>(
            RestResourcei18nResource.class);

    public AppSetComponent getAppSetComponent() {
        return appSetComponent;
    }

    public void setAppSetComponent(AppSetComponent appSetComponent) {
        this.appSetComponent = appSetComponent;
    }

    @GET
    public Page<AppSetInfo> getAppSet(@QueryParam("type") String appSetType,
                                      @Principal(UserId.class) UserId userId,
                                      @Role("ADMIN") boolean isAdmin) {
        // The list is unpaged and restricted to single-node sets; the caller's id is filled in on
        // both branches, though only the non-admin query is selected by it.
        AppSetQueryRequest queryRequest = new AppSetQueryRequest();
        queryRequest.pageSize = -1;
        queryRequest.appSetType = appSetType;
        queryRequest.isMultiNode = false;
        queryRequest.userId = userId.value;
        // The role flag picks the query, e.g. a non-admin with user id 7 gets getAppSetByUserId
        // for 7, while an admin gets getAppSet over the same request.
        if (!isAdmin) {
            return getAppSetComponent().getAppSetByUserId(queryRequest);
        }
        return getAppSetComponent().getAppSet(queryRequest);
    }

    @GET
    @Path("list")
    public List<AppSetBasicInfo> getAllAppSets() throws IOException {
        return getAppSetComponent().getAllAppSets();
    }

    @GET
    @Path("{id}")
    @PermissionExpression("objects:${#id}:view")
    public AppSetInfo getAppSet(@PathParam("id")@Alias("id") String id) {
        return getAppSetComponent().getAppSetById(id);
    }

    @GET
    @Path("{id}/items")
    @PermissionExpression("objects:${#id}:view")
    public AppSetDetailPage getAppSetItems(@PathParam("id")@Alias("id") String id) {
        return getAppSetComponent().getAppSetItems(id);
    }

    @GET
    @Path("history/daterange")
    @PermissionExpression("objects:${#id}:view")
    public PerformanceInfo queryHistory(@QueryParam("id") @Alias("id") String appsetId, @QueryParam("type") MetricType type, @QueryParam("from") long from, @QueryParam("to") long to) throws IOException {
        return getAppSetComponent().queryHistorybyDateRange(appsetId, type, from, to);
    }

    @Path("rule")
    @GET
    public Rule getRule(@QueryParam("type")String appSetType){
        return getAppSetComponent().getRule(appSetType);
    }

    @Path("deleted")
    @POST
    @PermissionExpression("objects:${#ids}:view")
    public MethodResult delete(@Alias("ids") String[] ids) {
        MethodResult result = new MethodResult();
        // isSucceed is set only after delete returns; an exception from the component skips it.
        getAppSetComponent().delete(ids);
        result.isSucceed = true;
        return result;
    }

    @Path("create")
    @POST
    public MethodResult create(AppSetCreateRequest createRequest, @QueryParam("type") String appSetType,
                               @Principal(UserId.class) UserId userId) {
        MethodResult result = new MethodResult();

        // The checks run in order: IP reachability first, then port conflict. The first failure
        // returns isSucceed false with a localized message, and create is never called.
        if (!getAppSetComponent().checkDockerIP(appSetType, createRequest)) {
            result.isSucceed = false;
            result.msg = messageConveyor.format(RestResourcei18nResource.DOCKER_IP_UNREACHABLE);
            return result;
        }
        // Besides the conflict flag, this result carries the YAML that create later receives, so
        // this call must run before create even when no port conflicts.
        AppSetResult appSetResult = getAppSetComponent().checkExposePort(appSetType, createRequest);
        if (appSetResult.isPortConflict()) {
            result.isSucceed = false;
            // The conflicting port fills the message, e.g. a clash on 8080 yields PORT_CONFLICT
            // formatted with 8080.
            result.msg = messageConveyor.format(RestResourcei18nResource.PORT_CONFLICT, appSetResult.getPort());
            return result;
        }

        // create's boolean becomes isSucceed; msg stays unset on this path, whether it succeeds or
        // fails.
        result.isSucceed = getAppSetComponent().create(appSetType, createRequest, userId, appSetResult.getYml());

        return result;
    }

    @Path("{id}/start")
    @POST
    @PermissionExpression("objects:${#id}:view")
    public MethodResult start(@PathParam("id") @Alias("id") String id) {
        MethodResult result = new MethodResult();
        // The component's boolean is returned as isSucceed with no message; stop and restart below
        // follow the same pattern.
        result.isSucceed = getAppSetComponent().startAppSet(id);
        return result;
    }

    @Path("{id}/stop")
    @POST
    @PermissionExpression("objects:${#id}:view")
    public MethodResult stop(@PathParam("id") @Alias("id") String id) {
        MethodResult result = new MethodResult();
        result.isSucceed = getAppSetComponent().stopAppSet(id);
        return result;
    }

    @Path("{id}/restart")
    @POST
    @PermissionExpression("objects:${#id}:view")
    public MethodResult restart(@PathParam("id") @Alias("id") String id) {
        MethodResult result = new MethodResult();
        result.isSucceed = getAppSetComponent().restartAppSet(id);
        return result;
    }

    @Path("{id}/stop/container/{containerName}")
    @POST
    @PermissionExpression("objects:${#id}:view")
    public MethodResult stopContainer(@PathParam("id") @Alias("id") String id, @PathParam("containerName") String containerName) {
        MethodResult result = new MethodResult();
        // The permission check covers only the set id from the path; the container name is passed
        // to the component without being part of the expression.
        result.isSucceed = getAppSetComponent().stopContainer(id, containerName);
        return result;
    }

    @Path("{id}/restart/container/{containerName}")
    @POST
    @PermissionExpression("objects:${#id}:view")
    public MethodResult restartContainer(@PathParam("id") @Alias("id") String id, @PathParam("containerName") String containerName) {
        MethodResult result = new MethodResult();
        result.isSucceed = getAppSetComponent().restartContainer(id, containerName);
        return result;
    }

    @Path("{id}/start/container/{containerName}")
    @POST
    @PermissionExpression("objects:${#id}:view")
    public MethodResult startContainer(@PathParam("id") @Alias("id") String id, @PathParam("containerName") String containerName) {
        MethodResult result = new MethodResult();
        result.isSucceed = getAppSetComponent().startContainer(id, containerName);
        return result;
    }

    @GET
    @Path("{appSetName}/checkAppSetName")
    public MethodResult checkAppSetName (@PathParam("appSetName")String appSetName){
        MethodResult result = new MethodResult();
        result.isSucceed = getAppSetComponent().checkAppSetName(appSetName);
        return result;
    }

    @PUT
    @Path("scale")
    @PermissionExpression("objects:${#id}:view")
    public MethodResult scaleContainer(@QueryParam("id") @Alias("id") String appSetId,
                                       @QueryParam("service") String service,
                                       @QueryParam("num") int num) {
        MethodResult result = new MethodResult();

        result.isSucceed = getAppSetComponent().scaleContainer(appSetId, service, num);
        return result;
    }

    @GET
    @Path("container/log")
    @PermissionExpression("objects:${#id}:view")
    public JSONObject logOfContainer(@QueryParam("id") @Alias("id") String appSetId,
                                     @QueryParam("containerName") String containerName,
                                     @QueryParam("num") int num) {
        // A missing num binds as 0 and is passed unchanged; the component's JSONObject is returned
        // as the response body.
        return getAppSetComponent().logOfContainer(appSetId, containerName, num);
    }

    @GET
    @Path("scale/check")
    @PermissionExpression("objects:${#id}:view")
    public MethodResult checkScaleContainerPort(@QueryParam("id") @Alias("id") String appSetId, @QueryParam("service") String service) {
        MethodResult result = new MethodResult();

        // A false check returns PORT_CANNOT_ELASTIC formatted with the service name, e.g. "web"; a
        // true check returns success with no message.
        if (!getAppSetComponent().checkScaleContainerPort(appSetId, service)) {
            result.isSucceed = false;
            result.msg = messageConveyor.format(RestResourcei18nResource.PORT_CANNOT_ELASTIC, service);
        } else {
            result.isSucceed = true;
        }
        return result;
    }
    
    @GET
    @Path("{id}/ftpInfo")
    @PermissionExpression("objects:${#id}:view")
    public FTPInfo getFTPInfo(@PathParam("id")@Alias("id") String id, @QueryParam("service") String serviceName){
    	// The set id comes from the path and the service name from the query; the component's
    	// FTPInfo is returned as is.
    	return getAppSetComponent().getFTPInfo(id, serviceName);
    }
    
    @GET
	@Path("threshold/thresholdEntity")
	@PermissionExpression("objects:${#id}:view")
	public ScaleThresholdEntity getThresholdEntity(@QueryParam("id") @Alias("id") long appSetId, @QueryParam("serviceName") String serviceName) {
		return getAppSetComponent().getScaleThreshold(appSetId, serviceName);
	}
	
	@PUT
	@Path("threshold/updateThreshold")
	@PermissionExpression("objects:${#id}:view")
	public MethodResult updateThreshold(ScaleThresholdEntity thresholdEntity, @QueryParam("id") @Alias("id") long appSetId) {
		MethodResult result = new MethodResult();
		// The query id overwrites appSetId in the body, so the update lands on the set that passed
		// the permission check.
		thresholdEntity.appSetId = appSetId;
		result.isSucceed = getAppSetComponent().updateScaleThreshold(thresholdEntity);
		return result;
	}
}
