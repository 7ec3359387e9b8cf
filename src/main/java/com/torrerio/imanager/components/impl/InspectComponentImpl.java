/*
 * Keeps an app's web-scenario monitors in line with the services fetched from the app's address.
 * injectServices does first-time setup for apps that have no change record. The two sync entry
 * points share syncWebScenarios: synchronizeServices only counts additions and removals into each
 * app's change record, while synchronizeAppServices applies them to the monitor component and the
 * app-to-scenario links. Removal paths always delete link rows and monitors together, and
 * deleteApps also drops the apps' change records.
 */
package com.torrerio.imanager.components.impl;

import com.torrerio.imanager.commontypes.InspectAppInfo;
import com.torrerio.imanager.commontypes.InspectChangedInfo;
import com.torrerio.imanager.commontypes.WebScenarioInfo;
import com.torrerio.imanager.components.InspectComponent;
import com.torrerio.imanager.dao.InspectDao;
import com.torrerio.imanager.impl.inspect.FetchServices;
import com.torrerio.imanager.monitor.web.scenario.WebScenarioMonitorComponent;
import com.torrerio.imanager.security.core.UserId;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class InspectComponentImpl implements InspectComponent {

    private static final int MAX_NAME_LENGTH = 50;

    private InspectDao inspectDao;
    private FetchServices fetchServices;
    private WebScenarioMonitorComponent webScenarioMonitorComponent;

    public void setInspectDao(InspectDao inspectDao) {
        this.inspectDao = inspectDao;
    }

    public void setFetchServices(FetchServices fetchServices) {
        this.fetchServices = fetchServices;
    }

    public void setWebScenarioMonitorComponent(WebScenarioMonitorComponent webScenarioMonitorComponent) {
        this.webScenarioMonitorComponent = webScenarioMonitorComponent;
    }

    @Override
    public void injectServices() throws IOException {
        // Each candidate app is checked again against its change record, which serves as the
        // "already injected" marker written at the end of the loop.
        List<InspectAppInfo> inspectAppInfos = this.inspectDao.getNotInjectAppInfos();
        if (CollectionUtils.isEmpty(inspectAppInfos)) {
            return;
        }

        for (InspectAppInfo inspectAppInfo : inspectAppInfos) {
            // 检测当前有没有注入过，有的话不做注入
            InspectChangedInfo inspectChangedInfo = this.inspectDao.getInspectChangedInfo(inspectAppInfo.appId);
            if (inspectChangedInfo != null) {
                continue;
            }

            // 没有注入过，则获取应用下所有服务进行注入
            List<WebScenarioInfo> webScenarioInfos = this.fetchServices.getWebScenarioInfos(inspectAppInfo.address);
            // A null or empty fetch writes no change record, so the app stays uninjected and is
            // tried again on the next call.
            if (CollectionUtils.isNotEmpty(webScenarioInfos)) {
                for (WebScenarioInfo webScenarioInfo : webScenarioInfos) {
                    // Names are cut to 50 characters before they are stored; syncWebScenarios cuts
                    // current names the same way, so a long name still matches its stored copy.
                    if (StringUtils.length(webScenarioInfo.name) > MAX_NAME_LENGTH) {
                        webScenarioInfo.name = StringUtils.substring(webScenarioInfo.name, 0, MAX_NAME_LENGTH);
                    }
                    // 添加此用户的服务监测
                    this.webScenarioMonitorComponent.addWebScenarioMonitor(webScenarioInfo, new UserId(inspectAppInfo.userId));
                    // 保存到数据库
                    inspectDao.insertAppWebScenario(inspectAppInfo.appId, webScenarioInfo.id);
                }

                //创建一条服务变化记录
                InspectChangedInfo addInspectChangedInfo = new InspectChangedInfo();
                addInspectChangedInfo.appId = inspectAppInfo.appId;
                inspectDao.insertAppServiceChanged(addInspectChangedInfo);

            }
        }
    }

    @Override
    public void synchronizeServices() throws IOException {
        List<InspectAppInfo> inspectAppInfos = this.inspectDao.getInjectedAppInfos();
        // With updateDb false nothing is added or deleted; only addedCount and removedCount are
        // recorded for review.
        syncWebScenarios(inspectAppInfos, false);
    }

    @Override
    public void synchronizeAppServices(long appId) throws IOException {
        // An app that is not injected leaves the list empty, and syncWebScenarios then does
        // nothing.
        List<InspectAppInfo> inspectAppInfos = Lists.newArrayList();
        InspectAppInfo inspectAppInfo = this.inspectDao.getInjectedAppInfo(appId);
        if (inspectAppInfo != null) {
            inspectAppInfos.add(inspectAppInfo);
        }
        // With updateDb true the changes are applied and the counts stay zero, so the saved record
        // clears any pending counts.
        syncWebScenarios(inspectAppInfos, true);
    }

    @Override
    public List<WebScenarioInfo> getWebScenario(long appId) throws IOException {
        List<String> webscenarioIds = inspectDao.getWebScenarioIds(appId);
        return this.webScenarioMonitorComponent.getWebScenarioInfoByIds(webscenarioIds.toArray(new String[0]), true);
    }

    @Override
    public void deleteApps(List<String> appIds) {
        if (CollectionUtils.isNotEmpty(appIds)) {
            try {
                List<String> webscenarioIds = Lists.newArrayList();
                for (String appId : appIds) {
                    // Ids arrive as strings and are parsed with Long.valueOf; a non-numeric id
                    // throws NumberFormatException, which the IOException handler does not catch.
                    List<String> webscenarioIdsTmp = this.inspectDao.getWebScenarioIds(Long.valueOf(appId));
                    if (webscenarioIdsTmp != null) {
                        webscenarioIds.addAll(webscenarioIdsTmp);
                    }
                }
                if (webscenarioIds.size() > 0) {
                    // 删除服务监测
                    this.inspectDao.deleteAppWebScenarioByWebscenarioIds(webscenarioIds.toArray(new String[0]));
                    this.webScenarioMonitorComponent.deleteWebScenario(webscenarioIds.toArray(new String[0]));
                }

                // 删除变更信息
                this.inspectDao.deleteInspectChangedInfo(appIds.toArray(new String[0]));
            } catch (IOException e) {
                //ignore
            }
        }
    }

    @Override
    public InspectChangedInfo getInspectChangedInfo(long appId) {
        // 获取新增数量
        InspectChangedInfo inspectChangedInfo = this.inspectDao.getInspectChangedInfo(appId);
        // Callers get an object with default counts instead of null when no record exists.
        if (inspectChangedInfo == null) {
            inspectChangedInfo = new InspectChangedInfo();
        }
        return inspectChangedInfo;
    }

    @Override
    public void deleteWebScenario(String[] ids) throws IOException {
        // A null or empty array is a no-op.
        if (ArrayUtils.isNotEmpty(ids)) {
            // 删除应用数据库中服务记录
            this.inspectDao.deleteAppWebScenarioByWebscenarioIds(ids);
            // 删除服务监测
            this.webScenarioMonitorComponent.deleteWebScenario(ids);
        }
    }

    private void syncWebScenarios(List<InspectAppInfo> inspectAppInfos, boolean updateDb) throws IOException {
        if (CollectionUtils.isNotEmpty(inspectAppInfos)) {
            for (InspectAppInfo inspectAppInfo : inspectAppInfos) {
                // 当前应用下的所有服务
                List<WebScenarioInfo> currentWebScenarioInfos = this.fetchServices.getWebScenarioInfos(inspectAppInfo.address);

                // 获取失败的情况下，不做操作
                if (currentWebScenarioInfos == null) {
                    continue;
                }

                InspectChangedInfo inspectChangedInfo = new InspectChangedInfo();
                inspectChangedInfo.appId = inspectAppInfo.appId;

                // 应用下之前的所有服务
                List<String> webscenarioIds = inspectDao.getWebScenarioIds(inspectAppInfo.appId);
                List<WebScenarioInfo> existsWebScenarioInfos = this.webScenarioMonitorComponent.getWebScenarioInfoByIds(webscenarioIds.toArray(new String[0]), false);
                // Collects ids of existing scenarios matched by name and URL; every existing
                // scenario whose id is not collected here counts as removed.
                List<Long> retainIds = Lists.newArrayList();

                // 遍历当前所有服务，看是否存在新增或变更
                for (WebScenarioInfo currentWebScenarioInfo : currentWebScenarioInfos) {
                    boolean found = false;
                    if (StringUtils.length(currentWebScenarioInfo.name) > MAX_NAME_LENGTH) {
                        currentWebScenarioInfo.name = StringUtils.substring(currentWebScenarioInfo.name, 0, MAX_NAME_LENGTH);
                    }
                    for (WebScenarioInfo existsWebScenarioInfo : existsWebScenarioInfos) {
                        if (StringUtils.equals(currentWebScenarioInfo.name, existsWebScenarioInfo.name)
                                && StringUtils.equals(currentWebScenarioInfo.url, existsWebScenarioInfo.url)) {
                            found = true;
                            // Only the first match is kept. Example: existing {A,B,C} and current
                            // {A,C,D} gives retainIds {A,C}, so D is new and B is removed
                            // (addedCount 1, removedCount 1 in preview mode).
                            retainIds.add(existsWebScenarioInfo.id);
                            break;
                        }
                    }
                    if (!found) { // 之前不存在，是新增的
                        if (updateDb) {
                            // 添加此用户的服务监测
                            this.webScenarioMonitorComponent.addWebScenarioMonitor(currentWebScenarioInfo, new UserId(inspectAppInfo.userId));
                            // 保存到数据库
                            inspectDao.insertAppWebScenario(inspectAppInfo.appId, currentWebScenarioInfo.id);
                        } else {
                            inspectChangedInfo.addedCount++;
                        }
                    }
                }

                // 遍历之前所有服务，看是否存在删除
                List<String> needDeletedIds = Lists.newArrayList();
                for (WebScenarioInfo existsWebScenarioInfo : existsWebScenarioInfos) {
                    if (!retainIds.contains(existsWebScenarioInfo.id)) { // 要删除的服务
                        needDeletedIds.add(String.valueOf(existsWebScenarioInfo.id));
                    }
                }

                // 执行删除操作
                if (needDeletedIds.size() > 0) {
                    if (updateDb) { // 真正更新的时候，才删除
                        // 删除服务监测
                        this.webScenarioMonitorComponent.deleteWebScenario(needDeletedIds.toArray(new String[0]));
                        // 删除应用数据库中服务记录
                        this.inspectDao.deleteAppWebScenarioByWebscenarioIds(needDeletedIds.toArray(new String[0]));
                    } else {
                        inspectChangedInfo.removedCount = needDeletedIds.size();
                    }
                }

                // 记录
                saveInspectChangedInfo(inspectChangedInfo);
            }
        }
    }

    /**
     * Updates the record when the app already has one and inserts it otherwise, so each app keeps
     * a single change record.
     */
    private void saveInspectChangedInfo(InspectChangedInfo inspectChangedInfo) {
        if (inspectDao.getInspectChangedInfo(inspectChangedInfo.appId) != null) {
            inspectDao.updateInspectChangedInfo(inspectChangedInfo);
        } else {
            inspectDao.insertAppServiceChanged(inspectChangedInfo);
        }
    }


}
