/*
 * Answers GET with the system configuration read through a ConfigurationComponent, which must be
 * injected first; any IOException from the component propagates out of the request.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.imanager.commontypes.SystemConfigureInfo;
import com.torrerio.imanager.components.ConfigurationComponent;

import java.io.IOException;

import javax.ws.rs.GET;

public class ConfigurationResource {

    private ConfigurationComponent configurationComponent;

    public void setConfigurationComponent(ConfigurationComponent configurationComponent) {
        this.configurationComponent = configurationComponent;
    }

    @GET
    public SystemConfigureInfo getSystemConfiguration() throws IOException {
        return configurationComponent.getSystemConfiguration();
    }

}
