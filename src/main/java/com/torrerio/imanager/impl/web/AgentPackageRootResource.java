/*
 * Routes two sub-paths under the root to sub-resources that are injected through setters.
 * "setupscript" picks a script resource by the "os" query parameter from a map. "setupconfig"
 * returns the single config resource.
 */
package com.torrerio.imanager.impl.web;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Path("/")
public class AgentPackageRootResource {

	private Map<String, SetupScriptResource> setupScriptByOS = Collections.emptyMap();
	private SetupConfigResource setupConfig;
	
	public void setSetupScriptByOS(Map<String, SetupScriptResource> setupScriptByOS) {
		this.setupScriptByOS = setupScriptByOS;
	}
	
	@Path("setupscript")
	public SetupScriptResource getSetupScript(@QueryParam("os") String os) {
		// An os with no entry in the map ends in a 404, and so does any lookup made while the
		// default empty map is still in place.
		SetupScriptResource setupScript = setupScriptByOS.get(os);
		if (setupScript == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return setupScript;
	}
	
	@Path("setupconfig")
	public SetupConfigResource getConfig() {
		return setupConfig;
	}
	
	public void setSetupConfigReousrce(SetupConfigResource setupConfigReousrce) {
		this.setupConfig = setupConfigReousrce;
	}

}
