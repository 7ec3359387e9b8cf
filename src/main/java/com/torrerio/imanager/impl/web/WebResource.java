/*
 * Serves as the root JAX-RS resource mapped at "/", accepting and producing any media type, and
 * hands each first path segment to a sub-resource object injected through a setter. Each annotated
 * method is a sub-resource locator: it has no HTTP method annotation, so Jersey calls it to get
 * the object and then matches the rest of the path against that object's own annotated methods. No
 * resource objects are created here. Each locator returns its field as wired, and a field that was
 * never set yields null, which JAX-RS answers with 404.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.imanager.rest.resources.GraphOverviewResource;
import com.torrerio.imanager.rest.resources.InspectResource;
import com.torrerio.imanager.rest.resources.KeepAlivedResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.WILDCARD)
@Consumes(MediaType.WILDCARD)
@Path("/")
public class WebResource {

    /**
     * Each field is written only by its setter and read only by its locator, so the same instance
     * serves every request.
     */
    private UserResource userResource;

    private AppResource appResource;

    private DepartmentResource departmentResource;

    private ProjectResource projectResource;

    private ServiceResource serviceResource;

    private AppSetResource appSetResource;

    private MultiNodeAppSetResource multiNodeAppSetResource;

    private ZabbixResource zabbixResource;

    private GroupResource groupResource;

    private ConfigurationResource configurationResource;

    private CapabilitiesResource capabilitiesResource;

    private GraphOverviewResource graphOverviewResource;

    private KeepAlivedResource keepAlivedResource;

    private InspectResource inspectResource;

    /**
     * For example, a PUT to users/5 reaches UserResource, whose "{id}" method takes the remaining
     * segment "5".
     */
    @Path("users")
    public UserResource users(){
        return userResource;
    }

    @Path("apps")
    public AppResource apps() {
        return appResource;
    }

    @Path("departments")
    public DepartmentResource departments() {
        return departmentResource;
    }

    @Path("projects")
    public ProjectResource projects() {
        return projectResource;
    }

    @Path("service")
    public ServiceResource services() {
        return serviceResource;
    }
    /**
     * JAX-RS prefers the template with more literal characters. Paths under "service/overview"
     * therefore go to GraphOverviewResource, and other paths under "service" go to
     * ServiceResource.
     */
    @Path("service/overview")
    public GraphOverviewResource graphOverview() {
        return graphOverviewResource;
    }

    @Path("appset")
    public AppSetResource appSet() {
        return appSetResource;
    }

    /**
     * The same rule applies as for "service/overview": "appset/multinode" outranks "appset", so
     * multi-node paths never reach AppSetResource.
     */
    @Path("appset/multinode")
    public MultiNodeAppSetResource multiNodeAppSet() {
        return multiNodeAppSetResource;
    }

    @Path("zabbix")
    public ZabbixResource getZabbixResource() {
        return zabbixResource;
    }

    @Path("group")
    public GroupResource getGroupResource() {return groupResource;}

    @Path("configuration")
    public ConfigurationResource getConfigurationResource() {
        return configurationResource;
    }

    @Path("capabilities")
    public CapabilitiesResource getCapabilitiesResource() {
        return capabilitiesResource;
    }

    /**
     * Path segments match case-sensitively, so "keepalived" does not reach this locator.
     */
    @Path("keepAlived")
    public KeepAlivedResource getKeepAlivedResource() {
        return keepAlivedResource;
    }
    @Path("inspect")
    public InspectResource getInspectResource() {
        return inspectResource;
    }

    public void setServiceResource(ServiceResource serviceResource) {
        this.serviceResource = serviceResource;
    }

    public void setUserResource(UserResource userResource) {
        this.userResource = userResource;
    }

    public void setAppResource(AppResource appResource) {
        this.appResource = appResource;
    }

    /**
     * Fills departmentResource, the field returned by the "departments" locator.
     */
    public void setDepartmentReource(DepartmentResource departmentReource) {
        this.departmentResource = departmentReource;
    }

    public void setProjectResource(ProjectResource projectResource) {
        this.projectResource = projectResource;
    }

    public void setAppSetResource(AppSetResource appSetResource) {
        this.appSetResource = appSetResource;
    }

    public void setZabbixResource(ZabbixResource zabbixResource) {
        this.zabbixResource = zabbixResource;
    }

    public void setConfigurationResource(ConfigurationResource configurationResource) {
        this.configurationResource = configurationResource;
    }

    public void setCapabilitiesResource(CapabilitiesResource capabilitiesResource) {
        this.capabilitiesResource = capabilitiesResource;
    }

    public void setGroupResource(GroupResource groupResource) {
        this.groupResource = groupResource;
    }

    public void setGraphOverviewResource(GraphOverviewResource graphOverviewResource) {
        this.graphOverviewResource = graphOverviewResource;
    }
    public void setKeepAlivedResource(KeepAlivedResource keepAlivedResource) {
        this.keepAlivedResource = keepAlivedResource;
    }

    public void setInspectResource(InspectResource inspectResource) {
        this.inspectResource = inspectResource;
    }

    /**
     * This field is set independently of appSetResource, so one can be wired while the other stays
     * null and answers 404.
     */
    public void setMultiNodeAppSetResource(MultiNodeAppSetResource multiNodeAppSetResource) {
        this.multiNodeAppSetResource = multiNodeAppSetResource;
    }
}
