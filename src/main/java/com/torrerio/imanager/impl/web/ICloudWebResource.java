/*
 * Root JAX-RS resource mounted at "/" that routes the first path segment to one of seventeen
 * sub-resource objects. For example, "nginx" goes to the NginxResource and "zabbix" to the
 * ICloudZabbixResource. Each locator method carries @Path but no HTTP-method annotation, so JAX-RS
 * calls it to obtain an object and then matches the rest of the path and the verb against that
 * object's own annotations. The objects arrive only through the setters, so every setter must run
 * before requests come in; a locator whose field was never set returns null. The same injected
 * instance answers every request routed to it, so any state a sub-resource keeps is shared across
 * requests.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.impl.web.AlarmResource;
import com.torrerio.icloud.impl.web.ApplicationResource;
import com.torrerio.icloud.impl.web.CloudLicenseResource;
import com.torrerio.icloud.impl.web.ConfigureResource;
import com.torrerio.icloud.impl.web.HostResource;
import com.torrerio.icloud.impl.web.InvokeBeanMethodResource;
import com.torrerio.icloud.impl.web.NetworkResource;
import com.torrerio.icloud.impl.web.ScheduleTaskResource;
import com.torrerio.icloud.impl.web.TaskResource;
import com.torrerio.icloud.impl.web.TemplateResource;
import com.torrerio.icloud.impl.web.VersionResource;
import com.torrerio.icloud.impl.web.VirtualizationResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * The wildcard media types mean this level never narrows what is accepted or produced; the
 * sub-resources and registered providers decide that.
 */
@Produces("*/*")
@Consumes("*/*")
@Path("/")
public class ICloudWebResource {

	/**
	 * One sub-resource instance per routed segment, held for the life of this object and handed
	 * out unchanged by its locator. NodeResource, NginxResource and ICloudZabbixResource resolve
	 * from this package without imports, while the group and department types are written fully
	 * qualified.
	 */
	private ApplicationResource applicationResource;
    private NodeResource nodeResource;
    private TaskResource taskResource;
    private NetworkResource networkResource;
    private HostResource hostResource;
    private TemplateResource templateResource;
    private AlarmResource alarmResource;
    private VirtualizationResource virtualizationResource;
    private ICloudZabbixResource zabbixResource;
    private VersionResource versionResource;
    private NginxResource nginxResource;
    private ConfigureResource configureResource;
    private InvokeBeanMethodResource invokeBeanMethodResource;
    private CloudLicenseResource cloudLicenseResource;
	private ScheduleTaskResource scheduleTaskResource;
    private com.torrerio.icloud.impl.web.GroupResource groupResource;
    private com.torrerio.icloud.impl.web.DepartmentResource departmentResource;

    /**
     * A request such as GET /applications/x is handed to the injected ApplicationResource, which
     * resolves the remaining x against its own methods; every locator below follows this pattern
     * with its own segment and field.
     */
    @Path("applications")
    public ApplicationResource applications() {
        return applicationResource;
    }

    @Path("nodes")
    public NodeResource nodes() {
        return nodeResource;
    }

    @Path("tasks")
    public TaskResource tasks() {
        return taskResource;
    }

    @Path("network")
    public NetworkResource network() {
        return networkResource;
    }

    @Path("hosts")
    public HostResource hosts() {
        return hostResource;
    }

    @Path("templates")
    public TemplateResource templates() {
        return templateResource;
    }

    @Path("alarms")
    public AlarmResource alarms() {
        return alarmResource;
    }

    @Path("virtualization")
    public VirtualizationResource virtualization() {
        return virtualizationResource;
    }

    @Path("zabbix")
    public ICloudZabbixResource zabbixResource(){
    	return zabbixResource;
    }

    @Path("version")
    public VersionResource versionResource(){
    	return versionResource;
    }

    @Path("nginx")
    public NginxResource nginxResource(){
    	return nginxResource;
    }

    @Path("configure")
    public ConfigureResource configureResource(){
    	return configureResource;
    }

    @Path("beanmethodinvocation")
    public InvokeBeanMethodResource invokeBeanMethodResource(){
    	return invokeBeanMethodResource;
    }

    @Path("cloudlicense")
    public CloudLicenseResource cloudLicenseResource(){
    	return cloudLicenseResource;
    }

    /**
     * Path matching is case-sensitive, so this locator answers to scheduleTask with a capital T
     * but not to scheduletask.
     */
    @Path("scheduleTask")
    public ScheduleTaskResource scheduleTaskResource(){
    	return scheduleTaskResource;
    }
    
    /**
     * The capitalised method name has no effect on routing; only the groups segment selects this
     * locator.
     */
    @Path("groups")
    public com.torrerio.icloud.impl.web.GroupResource GroupResource(){
        return groupResource;
    }
    
    @Path("departments")
    public com.torrerio.icloud.impl.web.DepartmentResource DepartmentResource(){
        return departmentResource;
    }

    /**
     * The setters are the only writers of these fields, and each one simply replaces the
     * reference, so calling a setter again swaps the sub-resource for all later requests.
     */
    public void setApplicationResource(ApplicationResource applicationResource) {
        this.applicationResource = applicationResource;
    }

    public void setNodeResource(NodeResource nodeResource) {
        this.nodeResource = nodeResource;
    }

    public void setTaskResource(TaskResource taskResource) {
        this.taskResource = taskResource;
    }

    public void setNetworkResource(NetworkResource networkResource) {
        this.networkResource = networkResource;
    }

    public void setHostResource(HostResource hostResource) {
        this.hostResource = hostResource;
    }

    public void setTemplateResource(TemplateResource templateResource) {
        this.templateResource = templateResource;
    }

    public void setAlarmResource(AlarmResource alarmResource) {
        this.alarmResource = alarmResource;
    }

    public void setVirtualizationResource(VirtualizationResource virtualizationResource){
    	this.virtualizationResource = virtualizationResource;
    }

    public void setZabbixResource(ICloudZabbixResource zabbixResource){
    	this.zabbixResource = zabbixResource;
    }

    public void setVersionResource(VersionResource versionResource){
    	this.versionResource = versionResource;
    }

    public void setNginxResource(NginxResource nginxResource){
    	this.nginxResource = nginxResource;
    }

    public void setConfigureResource(ConfigureResource configureResource){
    	this.configureResource = configureResource;
    }

    public void setInvokeBeanMethodResource(InvokeBeanMethodResource invokeBeanMethodResource){
    	this.invokeBeanMethodResource = invokeBeanMethodResource;
    }
    
    public void setCloudLicenseResource(CloudLicenseResource cloudLicenseResource){
    	this.cloudLicenseResource = cloudLicenseResource;
    }
    
    public void setScheduleTaskResource(ScheduleTaskResource scheduleTaskResource){
    	this.scheduleTaskResource = scheduleTaskResource;
    }
    
    public void setGroupResource(com.torrerio.icloud.impl.web.GroupResource groupResource){
        this.groupResource = groupResource;
    }
    public void setDepartmentResource(com.torrerio.icloud.impl.web.DepartmentResource departmentResource){
        this.departmentResource = departmentResource;
    }
}
