/*
 * Exposes licensing data from an injected CapabilitiesComponent. The capability list is served
 * both as JSON and as a script statement, alongside license details and per-item limits. A PUT
 * asks the component to clear its license.
 */
package com.torrerio.imanager.impl.web;

import com.alibaba.fastjson.JSON;
import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.LicenseInfo;
import com.torrerio.imanager.components.CapabilitiesComponent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

public class CapabilitiesResource {

    private CapabilitiesComponent capabilitiesComponent;

    public void setCapabilitiesComponent(CapabilitiesComponent capabilitiesComponent) {
        this.capabilitiesComponent = capabilitiesComponent;
    }

    @GET
    public List<String> getCapabilities() throws IOException {
        return capabilitiesComponent.getCapabilities();
    }

    @GET
    @Path("javascript")
    public Response getJS() throws IOException {
        // Reuses getCapabilities and wraps its JSON in an assignment, e.g. ["a","b"] becomes var
        // _capabilities = ["a","b"];. no-store keeps clients from reusing an older list.
        return Response.ok("var _capabilities = " + JSON.toJSONString(getCapabilities()) + ";").header("Cache-Control", "no-store").build();
    }

    @Path("licenseInfo")
    @GET
    public List<LicenseInfo> getlicenseInfos() {
        return capabilitiesComponent.getLicenseInfos();
    }

    @GET
    @Path("licLimit")
    public Map<String, Integer> getLicLimit() {
        return capabilitiesComponent.getLicLimit();
    }
    
    @PUT
    @Path("refresh")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    public Void refreshLicense() {
        // The method returns a null Void, so the response content is the one named by
        // @ResponseContent, not a value built here.
        this.capabilitiesComponent.clearLicense();
        return null;
    }
}
