/*
 * Declares the app set contract: listing and paged queries per user or for all, detail pages and
 * rules, creation and deletion, and start, stop and restart of sets and their containers. It also
 * covers performance history, checks on names, ports and IPs, scaling, container logs, FTP details
 * and scaling thresholds.
 */
package com.torrerio.imanager.components;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetBasicInfo;
import com.torrerio.imanager.commontypes.AppSetCreateRequest;
import com.torrerio.imanager.commontypes.AppSetDetailPage;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.AppSetResult;
import com.torrerio.imanager.commontypes.FTPInfo;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceInfo;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.ScaleThresholdEntity;
import com.torrerio.imanager.security.core.UserId;

import java.io.IOException;
import java.util.List;

public interface AppSetComponent {
    /**
     * The only method here that declares IOException, so callers listing all app sets must handle
     * it.
     */
    List<AppSetBasicInfo> getAllAppSets() throws IOException;

    Page<AppSetInfo> getAppSetByUserId(AppSetQueryRequest request);

    Page<AppSetInfo> getAppSet(AppSetQueryRequest request);

    AppSetDetailPage getAppSetItems(String appSetId);

    Rule getRule(String id);

    /**
     * Takes a disk format, the creation request, the author and a rule id, and reports success
     * only through the returned boolean.
     */
    boolean create(String diskFormat, AppSetCreateRequest help, UserId author, String ruleId);

    void delete(String[] appSetIds);

    AppSetInfo getAppSetById(String appSetId);

    boolean stopAppSet(String appSetId);

    boolean restartAppSet(String appSetId);

    boolean updateAppSet(String appSetId);

    boolean startAppSet(String appSetId);

    boolean stopContainer(String appSetId, String delete);

    boolean restartContainer(String appSetId, String restart);

    boolean startContainer(String appSetId, String start);

    /**
     * Takes the time range as two long values and a MetricType selecting which metric history to
     * return for the set.
     */
    PerformanceInfo queryHistorybyDateRange(String appSetId, MetricType metricType, long startTime, long endTime);

    boolean checkAppSetName(String appSetName);

    /**
     * Scales one named service of the set to the given replica count.
     */
    boolean scaleContainer(String appSetId, String serviceName, int replicas);

    AppSetResult checkExposePort(String appSetId, AppSetCreateRequest request);

    boolean checkDockerIP(String ip, AppSetCreateRequest request);

    JSONObject logOfContainer(String appSetId, String containerId, int tail);

    boolean checkScaleContainerPort(String appSetId, String containerId);

    FTPInfo getFTPInfo(String appSetId, String containerId);

    // 弹性扩容配置查询
    ScaleThresholdEntity getScaleThreshold(long userId, String appSetId);

    boolean updateScaleThreshold(ScaleThresholdEntity scaleThresholdEntity);
}
