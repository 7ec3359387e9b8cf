/*
 * Exposes inspection endpoints keyed by object ID. They list and delete web scenarios, read
 * service change info and synchronize services, and each one passes straight to InspectComponent.
 * Every method is guarded by a permission expression built from its aliased id or ids parameter.
 */
package com.torrerio.imanager.rest.resources;

import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.InspectChangedInfo;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.components.InspectComponent;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class InspectResource {
	private InspectComponent inspectComponent;
	
	public void setComponsent(InspectComponent componsent) {
		this.inspectComponent = componsent;
	}
	
	/**
	 * ${#id} in the expression is filled from the parameter aliased "id", so the permission is
	 * checked for the requested path ID.
	 */
	@Path("{id}/webScenario")
	@GET
	@PermissionExpression("objects:${#id}:view")
	public List<WebScenarioInfo> getWebScenario(@Alias("id") @PathParam("id") long id) throws IOException{
		return this.inspectComponent.getWebScenario(id);
	}
	
	/**
	 * The trigger IDs arrive as the request entity, and the permission expression is built from
	 * that ids array.
	 */
	@Path("webScenario/deleted")
	@POST
	@ResponseContent(value = MethodResult.TrueMethodResult.class)
	@PermissionExpression("objects:${#ids}:view")
	public Void deleteWebScenario(@Alias("ids") String[] triggerids) throws IOException{
		this.inspectComponent.deleteWebScenario(triggerids);
		// Returns null, and the response content is declared separately by @ResponseContent as
		// TrueMethodResult.
		return null;
	}
	
	
	@Path("{id}/serviceChangedInfo")
	@GET
	@PermissionExpression("objects:${#id}:view")
	public InspectChangedInfo getInspectChangedInfo(@Alias("id") @PathParam("id")long appId) {
		return inspectComponent.getInspectChangedInfo(appId);
	}
	
	@Path("{id}/synchronizeServices")
	@PUT
	@ResponseContent(value = MethodResult.TrueMethodResult.class)
	@PermissionExpression("objects:${#id}:view")
	public Void synchronizeServices(@Alias("id") @PathParam("id")long appId) throws IOException {
		// The path id is passed on as the application ID.
		inspectComponent.synchronizeAppServices(appId);
		return null;
	}


}
