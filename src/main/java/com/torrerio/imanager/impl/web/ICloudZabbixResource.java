/*
 * Zabbix monitoring endpoints reached as a sub-resource, each delegating to a ZabbixComponent
 * supplied through setComponent. The caller's admin flag and user name are injected by security
 * annotations. Config updates act only for admins, and other calls pass null for admins or the
 * user name otherwise so the component can scope the work. The add and remove paths log the
 * operation before calling the component and turn its CommonResponse into a MethodResult.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.ZabbixConfig;
import com.torrerio.icloud.commontypes.ZabbixHost;
import com.torrerio.icloud.commontypes.ZabbixHostGroupInfo;
import com.torrerio.icloud.commontypes.ZabbixTriggerInfo;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.icloud.impl.utils.FastJsonUtils;
import com.torrerio.icloud.impl.web.JaxrsResourceBase;
import com.torrerio.icloud.impl.web.UserInfo;
import com.torrerio.icloud.security.annotations.Role;
import com.torrerio.icloud.security.annotations.User;
import com.torrerio.imanager.components.ZabbixComponent;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Produces("*/*")
@Consumes("*/*")
public class ICloudZabbixResource extends JaxrsResourceBase {
	/**
	 * Must be set before any request arrives; every handler reads it through getComponent, and
	 * nothing checks it for null.
	 */
	private ZabbixComponent component;
	
	public void setComponent(ZabbixComponent component){
		this.component = component;
	}
	/**
	 * 获取实例所指定的zabbix服务器配置
	 * @return
	 */
	@GET
	public ZabbixConfig getZabbixConfig(){
		return getComponent().getZabbixConfig();
	}
	
	/**
	 * 修改zabbix配置
	 * @param conf
	 * @return
	 */
	@PUT
	public MethodResult updateZabbixConfig(@Role("ADMIN") boolean isAdmin,ZabbixConfig conf){
		// Non-admins get a MethodResult from the no-argument constructor and the stored
		// configuration is left untouched; only admins reach the component.
		if (isAdmin) {
			return new MethodResult(getComponent().updateZabbixConfig(conf));
		}
		return new MethodResult();
	}

	/**
	 * 获取所有的zabbix host
	 * @return
	 */
	@GET
	@Path("hosts")
	public List<ZabbixHost> getHosts(@Role("ADMIN") boolean isAdmin,@User String userName){
		// Admins pass null and any other caller passes their own user name, so a user scope
		// reaches the component only for non-admins.
		return getComponent().getHosts(isAdmin ? null : userName);
	}
	
	/**
	 * 获取过滤的zabbix中的组
	 * @param strGroups
	 * @return
	 */
	@GET
	@Path("hostGroups")
	public List<ZabbixHostGroupInfo> getHostGroups(@QueryParam("groups") String strGroups){
		// The groups query parameter is parsed as a JSON array of strings; for example,
		// ?groups=["web","db"] becomes {"web","db"} before the component filters on it.
		String[] ss = new FastJsonUtils().fromJson(strGroups, String[].class);
		return getComponent().getHostGroups(ss);
	}
	
	/**
	 * 获取触发器状态的告警信息
	 * @param group
	 * @return
	 */
	@GET
	@Path("activeTriggers")
	public List<ZabbixTriggerInfo> getActiveTriggers(@QueryParam("group") String group){
		return getComponent().getActiveTriggers(group);
	}
	
	/**
	 * 添加节点Id到Zabbix中,添加到Zabbix中的节点就可以被监控了
	 * @param id
	 * @return
	 */
	@POST
	@Path("addToZabbix")	
	public MethodResult addToZabbix(@Role("ADMIN") boolean isAdmin, @User String userName, String id){
		// The log entry is written before the component call, so it records the attempt even when
		// adding then fails.
		String sourceStr = "(id : " + id + ")";
		logger.info(ComponentsImplResource.USER_OPERATE_INFO, userName, messageConveyor.getMessage(ComponentsImplResource.OPERATE_ADD),
				messageConveyor.getMessage(ComponentsImplResource.ZABBIX_MONITOR), sourceStr);
		CommonResponse res = getComponent().addToZabbix(id, isAdmin ? null :userName);
		// On failure the component's error description is copied into msg; on success msg is not
		// touched here.
		MethodResult result = new MethodResult(res.getSuccess());
		if (!res.getSuccess()) {
			result.msg = res.getErrorDes();
		}
		return result;
	}
	
	/**
	 * 检查是否已经监控
	 * @return
	 */
	@GET
	@Path("state")
	public int checkState(@QueryParam("id") String id){
		return getComponent().checkState(id);
    }
	
	/**
	 * 从Zabbix中移除实例
	 * @param id
	 * @return
	 */
	@POST
	@Path("removeFromZabbix")	
	public MethodResult removeFromZabbix(@Role("ADMIN") boolean isAdmin, @User String userName, String id){
		String sourceStr = "(id : " + id + ")";
		UserInfo userInfo = new UserInfo(userName, isAdmin);
		logger.info(ComponentsImplResource.USER_OPERATE_INFO, userInfo.name, messageConveyor.getMessage(ComponentsImplResource.OPERATE_STOP),
				messageConveyor.getMessage(ComponentsImplResource.ZABBIX_MONITOR), sourceStr);
		// This uses the same scoping as getHosts: an admin passes null as the name and any other
		// user passes their own name.
		String name = userInfo.name;
		if (userInfo.isAdmin()) {
			name = null;
		}
		CommonResponse res = getComponent().removeFromZabbix(id,name);
		MethodResult result = new MethodResult(res.getSuccess());
		if (!res.getSuccess()) {
			result.msg = res.getErrorDes();
		}
		return result;
	}
	private ZabbixComponent getComponent() {
		return this.component;
	}
}
