/*
 * Periodically adjusts the replica counts of app set services based on monitoring metrics. Each
 * run reads all scale thresholds and skips disabled ones. For each remaining app set it gathers
 * the last count samples of the configured metric from Zabbix for every container of the service,
 * using DockerComponent for multi-node sets and ComposeUI for single-node sets. When the average
 * exceeds maxThreshold, the service grows by one replica up to maxReplicateNum; when the average
 * falls below minThreshold, it shrinks by one if the remaining replicas would stay under
 * maxThreshold. Any container without a host id or enough samples cancels that service's
 * evaluation.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.ComposeUIAppSetDetail;
import com.torrerio.imanager.commontypes.ComposeUIContainerDetail;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.ScaleThresholdEntity;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixItem;
import com.torrerio.imanager.components.DockerComponent;
import com.torrerio.imanager.compose.ui.ComposeUI;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.dao.AppSetScaleThresholdDao;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AppSetScaleTimerTask extends TimerTask {
    private static Logger logger = org.apache.log4j.Logger.getLogger(AppSetScaleTimerTask.class);
    /**
     * Label whose value names the compose service a container belongs to; used to pick out the
     * containers of the threshold's service.
     */
    private static final String composeServiceLabel = "com.docker.compose.service";
    private Zabbix zabbix;
    private DockerComponent dockerComponent;
    private ComposeUI composeUI;
    private AppSetScaleThresholdDao scaleThresholdDao;
    private AppSetDao appSetDao;
    /**
     * Number of most recent samples required from every container; if any one container has fewer,
     * that service is not scaled.
     */
    private int count = 4;

    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    public void setDockerComponent(DockerComponent dockerComponent) {
        this.dockerComponent = dockerComponent;
    }

    public void setComposeUI(ComposeUI composeUI) {
        this.composeUI = composeUI;
    }

    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }

    public void setScaleThresholdDao(final AppSetScaleThresholdDao scaleThresholdDao) {
        this.scaleThresholdDao = scaleThresholdDao;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    private void scaleAll() throws IOException {
        for (ScaleThresholdEntity scaleThresholdEntity : scaleThresholdDao.getAllScaleThresholds()) {
            if (scaleThresholdEntity.enable) {
                // The threshold's app set decides which backend lists the containers and performs
                // the scaling.
                AppSetInfo appSetInfo = appSetDao.selectAppSetById(String.valueOf(scaleThresholdEntity.appSetId));
                if (appSetInfo.isMultiNode()) {
                    scaleMultiNodeApp(scaleThresholdEntity);
                } else {
                    scaleSingleNodeApp(scaleThresholdEntity, appSetInfo.getAppSetName());
                }
            }
        }
    }

    private void scaleMultiNodeApp(ScaleThresholdEntity scaleThresholdEntity) throws IOException {
        // An empty container list leaves the service unchanged.
        List<ContainerEntity> containerEntityList = dockerComponent.getContainerEntityList(String.valueOf(scaleThresholdEntity.appSetId), scaleThresholdEntity.serviceName);
        if (containerEntityList.size() > 0) {
            List<String> values = Lists.newArrayList();
            double sum = 0;
            for (ContainerEntity entity : containerEntityList) {
                String hostId = zabbix.getHostId(entity.getId());
                if (StringUtils.isNotBlank(hostId)) {
                    ZabbixItem zabbixItem = zabbix.getItem(hostId, scaleThresholdEntity.metricType.toString());
                    List<ZabbixHistory> zabbixHistories = zabbix.getHistoryByCount(zabbixItem, count);
                    // All returned samples are added, so one container may contribute more than
                    // count values.
                    if (zabbixHistories != null && zabbixHistories.size() >= count) {
                        for (ZabbixHistory zabbixHistory : zabbixHistories) {
                            values.add(zabbixHistory.getValue());
                            // Values arrive as strings. A non-numeric one throws
                            // NumberFormatException, which ends the whole run and is logged in
                            // run.
                            sum = sum + Double.valueOf(zabbixHistory.getValue());

                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }

            int replicateSum = dockerComponent.getReplicatedSum(String.valueOf(scaleThresholdEntity.appSetId), scaleThresholdEntity.serviceName);
            // A result of -1 from getReplicatedSum means the replica count is unknown, so nothing
            // is scaled.
            if (replicateSum != -1) {
                double averageOfBeginning = sum / values.size();
                // Scale up: with maxThreshold 80, maxReplicateNum 5, 2 replicas and samples
                // averaging 90, the service goes to 3 replicas; at 5 replicas it stays where it
                // is.
                if ((averageOfBeginning > scaleThresholdEntity.maxThreshold) && (replicateSum < scaleThresholdEntity.maxReplicateNum)) {
                    dockerComponent.scaleContainer(String.valueOf(scaleThresholdEntity.appSetId), scaleThresholdEntity.serviceName, replicateSum + 1);
                } else if ((averageOfBeginning < scaleThresholdEntity.minThreshold) && (replicateSum > 1) && ((sum / count) / (replicateSum - 1)) < scaleThresholdEntity.maxThreshold) {
                    dockerComponent.scaleContainer(String.valueOf(scaleThresholdEntity.appSetId), scaleThresholdEntity.serviceName, replicateSum - 1);
                }
            }
        }
    }

    private void scaleSingleNodeApp(ScaleThresholdEntity scaleThresholdEntity, String appSetName) throws IOException {
        int replicateSum = 0;
        List<ComposeUIAppSetDetail> appSetDetails = composeUI.getAppSetDetails(appSetName);
        if (appSetDetails.size() > 0) {
            List<String> values = Lists.newArrayList();
            double sum = 0;
            for (ComposeUIAppSetDetail appSetDetail : appSetDetails) {
                // Replicas are counted here from the matching containers rather than fetched from
                // the backend.
                if (appSetDetail.getLabels().get(composeServiceLabel).equals(scaleThresholdEntity.serviceName)) {
                    replicateSum++;
                    ComposeUIContainerDetail containerDetail = composeUI.getContainerDetail(appSetName, appSetDetail.getName());
                    String hostId = zabbix.getHostId(containerDetail.getId());
                    if (StringUtils.isNotBlank(hostId)) {
                        ZabbixItem zabbixItem = zabbix.getItem(hostId, scaleThresholdEntity.metricType.toString());
                        List<ZabbixHistory> zabbixHistories = zabbix.getHistoryByCount(zabbixItem, count);
                        if (zabbixHistories != null && zabbixHistories.size() >= count) {
                            for (ZabbixHistory zabbixHistory : zabbixHistories) {
                                values.add(zabbixHistory.getValue());
                                sum = sum + Double.valueOf(zabbixHistory.getValue());

                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }

            // Zero means no container carries the service label, so there are no samples and no
            // average.
            if (replicateSum > 0) {
                double averageOfBeginning = sum / values.size();
                if ((averageOfBeginning > scaleThresholdEntity.maxThreshold) && (replicateSum < scaleThresholdEntity.maxReplicateNum)) {
                    composeUI.scaleContainer(appSetName, scaleThresholdEntity.serviceName, replicateSum + 1);
                } else if ((averageOfBeginning < scaleThresholdEntity.minThreshold) && (replicateSum > 1) && ((sum / count) / (replicateSum - 1)) < scaleThresholdEntity.maxThreshold) {
                    composeUI.scaleContainer(appSetName, scaleThresholdEntity.serviceName, replicateSum - 1);
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            scaleAll();
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
    }
}
