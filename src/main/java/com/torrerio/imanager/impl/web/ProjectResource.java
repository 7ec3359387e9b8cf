/*
 * Exposes project administration over JAX-RS: listing and reading projects, creating, updating and
 * deleting them, and adding or removing the users, departments and apps linked to a project. Each
 * resource method forwards its path, query or body values straight to the injected
 * ProjectComponent and returns what it returns. Write endpoints wrap the call in a MethodResult
 * flagged as succeeded once the component returns. The component must be injected through
 * setComponent before any request arrives, because every endpoint reaches it through getComponent.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.commontypes.DepartmentInfo;
import com.torrerio.imanager.commontypes.ProjectAppInfo;
import com.torrerio.imanager.commontypes.ProjectDepInfo;
import com.torrerio.imanager.commontypes.ProjectInfo;
import com.torrerio.imanager.commontypes.ProjectSummaryInfo;
import com.torrerio.imanager.commontypes.ProjectUserInfo;
import com.torrerio.imanager.commontypes.UserInfo;
import com.torrerio.imanager.components.ProjectComponent;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

public class ProjectResource {

	/**
	 * Written only by setComponent and read only through getComponent; while it is unset, every
	 * endpoint fails with a NullPointerException.
	 */
	private ProjectComponent component;

	public void setComponent(ProjectComponent component) {
		this.component = component;
	}

	@GET
	public Page<ProjectInfo> getAllProjects() {
		QueryRequest request = new QueryRequest();
		// Asks for all projects in one page: -1 is the size that getWebScenario in ServiceResource
		// marks as all, and this endpoint reads no paging parameters from the query string.
		request.pageSize = -1;
		return getComponent().queryProjects(request);
	}

	@GET
	@Path("projectSummaryInfos")
	public List<ProjectSummaryInfo> getProjectSummaryInfos() {
		// Passes null as the query, so the caller cannot send any filter or paging through this
		// endpoint.
		return getComponent().queryProjectSummaryInfos(null);
	}

	@GET
	@Path("userProjects/{id}")
	public List<ProjectInfo> getUserProjects(@PathParam("id") String userId){
		return getComponent().queryUserProjects(userId);
	}
	
	@POST
	public MethodResult addProject(ProjectInfo info) {
		MethodResult result = new MethodResult();
		// isSucceed is set only after the component call returns; if it throws, the exception
		// propagates and no MethodResult is sent. Every MethodResult endpoint in this class
		// follows this pattern.
		getComponent().addProject(info);
		result.isSucceed = true;
		return result;
	}

	/**
	 * JAX-RS prefers paths with more literal characters, so literal segments such as
	 * assignedUsers, assignedApps and projectSummaryInfos win over the {id} template, and these
	 * GETs never reach getProjectInfo.
	 */
	@GET
	@Path("assignedUsers")
	public List<UserInfo> getAssignedUsers() {
		return getComponent().getAssignedUsers();
	}

	@GET
	@Path("assignedApps")
	public List<AppInfo> getAssignedApps() {
		return getComponent().getAssignedApps();
	}

	@GET
	@Path("{id}")
	public ProjectInfo getProjectInfo(@PathParam("id") String projectId) {
		return getComponent().getProjectInfo(projectId);
	}

	/**
	 * Deletion is a POST to the deleted sub-path with the ids as the body array, and the
	 * component's BatchOperationResult is returned unchanged.
	 */
	@POST
	@Path("deleted")
	public BatchOperationResult delete(String[] ids) {
		return getComponent().delete(ids);
	}

	@GET
	@Path("{id}/users")
	public List<UserInfo> getProjectUsers(@PathParam("id") String projectId) {
		return getComponent().getProjectUsers(projectId);
	}

	@GET
	@Path("{id}/departments")
	public List<DepartmentInfo> getProjectDepartments(@PathParam("id") String projectId, @QueryParam("containChild") boolean containChild) {
		return getComponent().getProjectDepartments(projectId, containChild);
	}

	@GET
	@Path("{id}/apps")
	public List<AppInfo> getProjectApps(@PathParam("id") String projectId) {
		return getComponent().getProjectApps(projectId);
	}

	@POST
	@Path("{id}/users")
	public MethodResult addUsersToProject(@PathParam("id") String projectId, String[] userIds) {

		MethodResult result = new MethodResult();
		getComponent().addUsersToProject(projectId, userIds);
		result.isSucceed = true;
		return result;
	}

	@POST
	@Path("{id}/departments")
	public MethodResult addDepartmentsToProject(@PathParam("id") String projectId, String[] depIds) {
		MethodResult result = new MethodResult();
		getComponent().addDepartmentsToProject(projectId, depIds);
		result.isSucceed = true;
		return result;
	}

	@POST
	@Path("{id}/apps")
	public MethodResult addAppsToProject(@PathParam("id") String projectId, String[] appIds) {
		MethodResult result = new MethodResult();
		getComponent().addAppsToProject(projectId, appIds);
		result.isSucceed = true;
		return result;
	}

	@POST
	@Path("{id}/users/removed")
	public MethodResult removeUsersFromProject(@PathParam("id") String projectId, String[] userIds) {
		MethodResult result = new MethodResult();
		getComponent().removeUsersFromProject(projectId,userIds);
		result.isSucceed = true;
		return result;
	}

	@POST
	@Path("{id}/departments/removed")
	public MethodResult removeDepsFromProject(@PathParam("id") String projectId, String[] depIds) {
		MethodResult result = new MethodResult();
		getComponent().removeDepsFromProject(projectId, depIds);
		result.isSucceed = true;
		return result;
	}

	@POST
	@Path("{id}/apps/removed")
	public MethodResult removeAppsFromProject(@PathParam("id") String projectId, String[] appIds) {
		MethodResult result = new MethodResult();
		getComponent().removeAppsFromProject(projectId, appIds);
		result.isSucceed = true;
		return result;
	}

	@GET
	@Path("accessibleUsers/{id}")
	public List<UserInfo> getAccessibleUsers(@PathParam("id") String appId) {
		return getComponent().getAccessibleUsers(appId);
	}

	@GET
	@Path("accessibleApps/{id}")
	public List<AppInfo> getAccessibleApps(@PathParam("id") String userId) {
		return getComponent().getAccessibleApps(userId);
	}

	@PUT
	@Path("assignProjectToApps")
	public MethodResult assignProjectToApps(ProjectAppInfo info) {
		MethodResult result = new MethodResult();
		// The ProjectAppInfo body is split into its two id arrays, with app ids first and project
		// ids second, matching the component signature; a missing body makes info null and the
		// field access throws.
		getComponent().assignProjectToApps(info.appIds, info.projectIds);
		result.isSucceed = true;
		return result;
	}

	@PUT
	@Path("assignProjectToUsers")
	public MethodResult assignProjectToUsers(ProjectUserInfo info) {
		MethodResult result = new MethodResult();
		getComponent().assignProjectToUsers(info.userIds, info.projectIds);
		result.isSucceed = true;
		return result;
	}
	@PUT
	@Path("assignProjectToDep")
	public MethodResult assignProjectToDep(ProjectDepInfo info) {
		MethodResult result = new MethodResult();
		getComponent().assignProjectToDep(info.depIds, info.projectIds);
		result.isSucceed = true;
		return result;
	}

	@PUT
	@Path("{id}")
	public MethodResult updateProject(@PathParam("id") int id, ProjectInfo info) {
		MethodResult result = new MethodResult();
		// The path value overwrites any id in the body, so the URL alone decides which project is
		// updated.
		info.id = id;
		getComponent().updateProject(info);
		result.isSucceed = true;
		return result;
	}
	
	private ProjectComponent getComponent() {
		return component;
	}
}
