/*
 * Serves app records over REST by forwarding each call to an injected AppComponent, and lists app
 * types through a separate AppTypeComponent. Reads return the component's results unchanged. Add
 * and update always report success once the component call returns, so a failure surfaces only as
 * an exception thrown by the component. Both components must be set through their setters before
 * any request arrives.
 */
package com.torrerio.imanager.impl.web;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.commontypes.AppTypeInfo;
import com.torrerio.imanager.components.AppComponent;
import com.torrerio.imanager.components.AppTypeComponent;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class AppResource {

    private AppComponent appComponent;

    private AppTypeComponent appTypeComponent;

    public void setComponent(AppComponent component) {
        this.appComponent = component;
    }

    public void setAppTypeComponent(AppTypeComponent component){this.appTypeComponent = component;}

    @GET
    public Page<AppInfo> getAllApps() {
        QueryRequest queryRequest = new QueryRequest();
        // This endpoint takes no paging parameters, so the request carries only the -1 page size,
        // as the other unpaged lists in these resources do.
        queryRequest.pageSize = -1;
        return getAppComponent().queryApps(queryRequest);
    }

    @GET
    @Path("unassigned")
    public List<AppInfo> getUnassignedApps() {
        return getAppComponent().queryUnassignedApps();
    }

    @GET
    @Path("types")
    public List<AppTypeInfo> getAllAppTypes() {
        return appTypeComponent.getAllAppTypes();
    }

    @POST
    public MethodResult addAppInfo(AppInfo appInfo) {
        MethodResult result = new MethodResult();

        getAppComponent().addAppInfo(appInfo);

        // isSucceed is set only after addAppInfo returns; an exception from the component skips it
        // and propagates.
        result.isSucceed = true;
        return result;
    }

    @PUT
    @Path("{id}")
    public MethodResult updateApp(@PathParam("id") int id, AppInfo appInfo) {
        MethodResult result = new MethodResult();
        // The path id overwrites any id in the body, so the component updates the record the URL
        // names, e.g. PUT /5 updates app 5.
        appInfo.id = id;

        getAppComponent().updateApp(appInfo);

        result.isSucceed = true;
        return result;
    }

    @POST
    @Path("deleted")
    public BatchOperationResult delete(String[] ids) {
        // The ids from the body pass straight through, and the component's per-item
        // BatchOperationResult is returned unchanged.
        return getAppComponent().delete(ids);
    }

    private AppComponent getAppComponent() {
        return appComponent;
    }
}
