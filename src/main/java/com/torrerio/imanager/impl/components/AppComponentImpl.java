/*
 * Deletes, lists, inserts and updates app records by passing each call to the injected AppDao,
 * which must be set through setAppDao before any call. Only delete adds logic of its own: it looks
 * up the requested ids, reports the found ones as successes and the unknown ones as failures, then
 * deletes only the found ids.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.AppInfo;
import com.torrerio.imanager.components.AppComponent;
import com.torrerio.imanager.dao.AppDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppComponentImpl implements AppComponent {
    private AppDao appDao;

    public void setAppDao(AppDao appDao){
        this.appDao = appDao;
    }

    @Override
    public BatchOperationResult delete(String[] ids) {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw
        // UnsupportedOperationException on the removeAll below.
        ArrayList<String> missid = new ArrayList(Arrays.asList(ids));
        List<String> succIds = Lists.newArrayList();
        BatchOperationResult batchOperationResult = new BatchOperationResult();
        List<OperationResult> succ = Lists.newArrayList();
        List<OperationResult> fail = Lists.newArrayList();
        for (AppInfo ai : this.appDao.selectAppsByIds(ids)) {
            OperationResult result = new OperationResult();
            result.id = String.valueOf(ai.id);
            result.name = ai.name;
            succ.add(result);
            succIds.add(result.id);
        }
        // What is left are ids the DAO returned no record for: for ids {"1","2","9"} where only 1
        // and 2 exist, missid ends as {"9"}. removeAll drops every copy, so a duplicated existing
        // id never lands in failures.
        missid.removeAll(succIds);
        for (String i : missid) {
            OperationResult result = new OperationResult();
            result.id = i;
            result.msg = "Non-existent";
            fail.add(result);
        }
        this.appDao.delete(succIds.toArray(new String[succIds.size()]));
        // isSucceed is true even when some or all ids end up in failures, so callers must inspect
        // failures to see misses.
        batchOperationResult.isSucceed = true;
        batchOperationResult.success = succ;
        batchOperationResult.failures = fail;
        return batchOperationResult;
    }

    @Override
    public Page<AppInfo> queryApps(QueryRequest queryRequest) {
        return this.appDao.selectApps(queryRequest);
    }

    @Override
    public List<AppInfo> queryUnassignedApps() {
        return this.appDao.selectUnassignedApps();
    }

    @Override
    public int addAppInfo(AppInfo appInfo) {
        return this.appDao.insertApp(appInfo);
    }

    @Override
    public void updateApp(AppInfo appInfo) {
        this.appDao.updateApp(appInfo);
    }
}
