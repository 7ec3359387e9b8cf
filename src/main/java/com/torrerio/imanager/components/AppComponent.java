/*
 * Declares the application operations: a paged query driven by a QueryRequest, a list of
 * unassigned applications, adding and updating a single application, and batch deletion by string
 * ids returning a BatchOperationResult.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;

import java.util.List;

public interface AppComponent {
    /**
     * 查询应用列表信息
     *
     * @param request
     * @return
     */
    Page<AppInfo> queryApps(QueryRequest request);

    List<AppInfo> queryUnassignedApps();

    int addAppInfo(AppInfo appInfo);

    void updateApp(AppInfo app);

    BatchOperationResult delete(String[] ids);
}
