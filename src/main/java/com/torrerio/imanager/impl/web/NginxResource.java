/*
 * Exposes REST endpoints for Nginx domains (urls), their locations, per-location thresholds, node
 * details and real-time performance, and delegates almost every call to one injected
 * NginxAgentComponent. setComponent must run before any request is served, because getComponent
 * returns the field as is. The caller's ADMIN role decides scoping: admins pass null as the user,
 * others pass their own name. Location endpoints bind the location id to a permission expression
 * through @Alias, so access is checked against that specific object.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NginxConfig;
import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NginxUrlInfo;
import com.torrerio.icloud.commontypes.NodePerformanceInfo;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.impl.PropertiesHelper;
import com.torrerio.icloud.impl.web.JaxrsResourceBase;
import com.torrerio.icloud.security.annotations.Role;
import com.torrerio.icloud.security.annotations.User;
import com.torrerio.imanager.commontypes.NginxLocationEntity;
import com.torrerio.imanager.commontypes.NginxLocationInfo;
import com.torrerio.imanager.commontypes.NginxUrlEntity;
import com.torrerio.imanager.components.NginxAgentComponent;
import com.torrerio.imanager.security.core.UserId;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Declares any media type for both request and response bodies, leaving the format to the request
 * headers and the providers in the runtime.
 */
@Produces("*/*")
@Consumes("*/*")
public class NginxResource extends JaxrsResourceBase {
	/**
	 * Shared by every request handled by this instance and written only by setComponent.
	 */
	private NginxAgentComponent component;
	
	public void setComponent(NginxAgentComponent component){
		this.component = component;
	}
	
	/**
	 * Nginx服务器配置
	 * @return
	 */
	@GET
	@Path("config")
	public NginxConfig getNginxConfig(){
		// Read from PropertiesHelper rather than from the component.
		return PropertiesHelper.getNginxConfig();
	}

	/**
	 * 获取所有的url
	 * @return
	 */
	@GET
	@Path("domains")
	public List<NginxUrlEntity> getNginxAllUrl(@Role("ADMIN") boolean isAdmin,@User String user){
		// Admins pass null in place of a user, while everyone else passes their own name, so the
		// component receives a user only for non-admins.
		return getComponent().getNginxAllUrl(isAdmin ? null :user);
	}

	/**
	 * 获取指定node的url
	 * @param nodeid
	 * @return
	 */
	@GET
	@Path("domainsbyid")
	public List<NginxUrlEntity> getNginxUrls(@Role("ADMIN") boolean isAdmin,@User String user,@QueryParam("nodeid") String nodeid){
		return getComponent().getNginxUrls(nodeid,isAdmin ? null : user);
	}

	/**
	 * 新建url
	 * @param urlEntity
	 * @return
	 */
	@POST
	@Path("domain")
	public CommonResponse createNginxUrl(@User String userName,@Principal(UserId.class) UserId userId,NginxUrlEntity urlEntity){
		// The new domain is tagged with both the caller's name and the value held in its UserId
		// principal.
		return getComponent().createNginxConf(urlEntity, userName, userId.value);
	}
	
	/**
	 * 删除url
	 * @param domainid
	 * @return
	 */
	@POST
	@Path("domain/deleted")
	public CommonResponse deleteNginxUrl(@Role("ADMIN") boolean isAdmin,@QueryParam("domainid") String domainid){
		// Non-admins get a normal response object with success false and a fixed message, rather
		// than a thrown error.
		if (isAdmin) {
			return getComponent().deleteNginxConf(domainid);
		}
		CommonResponse res = new CommonResponse();
		res.setSuccess(false);
		res.setErrorDes("No permission.");
		return res;
	}
	
	/**
	 * 修改url
	 * @param urlInfo
	 * @return
	 */
	@PUT
	@Path("domain")
	public CommonResponse updateNginxUrl(@Role("ADMIN") boolean isAdmin,NginxUrlInfo urlInfo){
		// Same admin gate as deletion: a non-admin update returns a failure response and the
		// component is never called.
		if (isAdmin) {
			return getComponent().updateNginxUrl(urlInfo);
		}
		CommonResponse res = new CommonResponse();
		res.setSuccess(false);
		res.setErrorDes("No permission.");
		return res;
	}
	
	/**
	 * 获取Location
	 * @param locationid
	 * @return
	 */
	@GET
	@Path("location")
	@PermissionExpression("objects:${#id}:view")
	public NginxLocationEntity getNginxLocation(@Role("ADMIN") boolean isAdmin,@User String user, @Alias("id") @QueryParam("locationid") String locationid){
		// @Alias("id") feeds the query value into the expression, so locationid=42 is checked as
		// "objects:42:view" before the method runs.
		return getComponent().getNginxLocationEntity(locationid,isAdmin ? null : user);
	}

	/**
	 * 将新的Location添加到domain指定的url下,并重新生成配置文件
	 * @param domainid
	 * @param locationEntity
	 * @return
	 */
	@POST
	@Path("location")
	public CommonResponse createNginxLocation(@User String userName,@QueryParam("domainid") String domainid,NginxLocationEntity locationEntity,
			@Principal(UserId.class) UserId userId){
		// domainid selects the parent domain that receives the location; owner details come from
		// the caller, as in domain creation.
		return getComponent().addNginxLocation(domainid,locationEntity,userName,userId.value);
	}
	
	/**
	 * 从url中删除指定的location
	 * @param locationid
	 * @return
	 */
	@POST
	@Path("location/deleted")
	@PermissionExpression("objects:${#id}:view")
	public CommonResponse deleteNginxLocation(@Alias("id") @QueryParam("locationid") String locationid){
		// Access here rests on the permission expression for the location id; the ADMIN role is
		// not read.
		return getComponent().removeNginxLocation(locationid);
	}
	
	/**
	 * The expression reads the id property of the request body bound as "location", so the body
	 * must carry the location's id.
	 */
	@PUT
	@Path("location/locationinfo")
	@PermissionExpression("objects:${#location.id}:view")
	public CommonResponse updateNginxLocationInfo(@Alias("location") NginxLocationInfo locationInfo){
		return getComponent().updateLocationInfoAndNginxConf(locationInfo);
	}
	
	/**
	 * Same id-from-body permission check as the locationinfo update, but with the full location
	 * entity and its server list.
	 */
	@PUT
	@Path("location/serversinfo")
	@PermissionExpression("objects:${#location.id}:view")
	public CommonResponse updateNginxLocationServers(@Alias("location") NginxLocationEntity locationEntity){
		return getComponent().updateServersAndNginxConf(locationEntity);
	}

	private NginxAgentComponent getComponent() {
		return this.component;
	}
	/**
	 * 获取NginxServer的ServerIds
	 * @return
	 */
	@GET
	@Path("servernodeids")
	public List<String> getServerNodeids(){
		// Passes null to the component whatever the caller's role.
		return getComponent().getServerNodeIds(null);
	}

	/**
	 * 获取NginxAgent的appIds
	 * @return
	 */
	@GET
	@Path("appIds")
	public List<String> getAppIds(){
		return getComponent().getAppIds();
	}
	
	/**
	 * 获取Nginx详细数据
	 * @param nodeid
	 * @return
	 */
    @GET
    @Path("/detail/{id}")
    public NginxNodeInfo getNginxDetail(@PathParam("id") String nodeid) {
        return getComponent().getNginxNode(nodeid);
    }
    
    /**
     * 修改阈值-自定义监控项
     * @param locationId
     * @param entity
     * @return
     */
    @PUT
    @Path("{locationid}/threshold")
    @PermissionExpression("objects:${#id}:view")
    public CommonResponse updateThreshold(@Alias("id") @PathParam("locationid")String locationId, ThresholdEntity entity) {
    	CommonResponse res = new CommonResponse();
    	// Only the component's boolean is copied into the response; no error description is set on
    	// failure.
    	res.setSuccess(getComponent().updateThreshold(locationId, entity));
        return res;
    }
    
    /**
     * 启用阈值
     * @param locationId
     * @return
     */
    @PUT
    @Path("{locationid}/threshold/enable")
    @PermissionExpression("objects:${#id}:view")
    public CommonResponse enableThreshold(@Alias("id") @PathParam("locationid")String locationId) {
    	CommonResponse res = new CommonResponse();
    	res.setSuccess(getComponent().enableThreshold(locationId));
        return res;
    }
    
    /**
     * 关闭阈值
     * @param locationId
     * @return
     */
    @PUT
    @Path("{locationid}/threshold/disable")
    @PermissionExpression("objects:${#id}:view")
    public CommonResponse disableThreshold(@Alias("id") @PathParam("locationid")String locationId) {
    	CommonResponse res = new CommonResponse();
    	res.setSuccess(getComponent().disableThreshold(locationId));
        return res;
    }
    
    /**
     * 获取服务实例的实时数据
     * @param count 数据个数
     * @return
     */
    @GET
    @Path("{id}/performance")
    @PermissionExpression("objects:${#id}:view")
    public NodePerformanceInfo getRealTimePerformance(@QueryParam("count")int count, @QueryParam("type")MetricType type, @Alias("id") @PathParam("id")String id) {
    	// A missing type falls back to CPU; a missing count arrives as 0, the JAX-RS default for
    	// an absent primitive query parameter.
    	if (type == null) {
			type = MetricType.CPU;
		}
        // The path id is the same value checked by the permission expression and is passed first,
        // ahead of type and count.
        return getComponent().getRealTimePerformance(id, type, count);
    }
}
