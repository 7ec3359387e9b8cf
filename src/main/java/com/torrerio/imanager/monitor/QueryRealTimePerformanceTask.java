/*
 * Timer task that, on each run, walks every app set from AppSetDao and feeds CPU, RAM, network
 * output and network input samples for its containers into PerformanceDataManager. Multi-node sets
 * get their containers from DockerComponent and are queried through it. Other sets resolve
 * containers through ComposeUI and are queried through Docker. queryPeriod is passed into every
 * query; QueryPerformanceTaskManager sets it to the timer period before scheduling. run absorbs
 * exceptions so later runs keep coming.
 */
package com.torrerio.imanager.monitor;

import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.ComposeUIAppSetDetail;
import com.torrerio.imanager.commontypes.ComposeUIContainerDetail;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.components.DockerComponent;
import com.torrerio.imanager.compose.ui.ComposeUI;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.docker.Docker;

import java.util.List;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * <b>QueryRealTimePerformanceTask</b>
 * </p>
 * <p>
 * 查询实时性能数据的任务
 * </p>
 */
public class QueryRealTimePerformanceTask extends TimerTask {

    private static Logger logger = LoggerFactory.getLogger(QueryRealTimePerformanceTask.class);

    /**
     * Used only for app sets that are not multi-node.
     */
    private Docker docker;

    /**
     * Supplies both the container list and the metric queries for multi-node app sets.
     */
    private DockerComponent dockerComponent;

    private AppSetDao appSetDao;

    private ComposeUI composeUI;

    /**
     * Milliseconds; defaults to 30 s until setQueryPeriod overrides it.
     */
    private long queryPeriod = 30* 1000l;

    private PerformanceDataManager performanceDataManager;

    /**
     * @param docker the docker to set
     */
    public void setDocker(Docker docker) {
        this.docker = docker;
    }
    
    /**
     * @param dockerComponent the dockerComponent to set
     */
    public void setDockerComponent(DockerComponent dockerComponent) {
        this.dockerComponent = dockerComponent;
    }

    /**
     * @param appSetDao the appSetDao to set
     */
    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }

    /**
     * @param composeUI the composeUI to set
     */
    public void setComposeUI(ComposeUI composeUI) {
        this.composeUI = composeUI;
    }

    /**
     * @param performanceDataManager the performanceDataManager to set
     */
    public void setPerformanceDataManager(PerformanceDataManager performanceDataManager) {
        this.performanceDataManager = performanceDataManager;
    }

    /**
     * @param queryPeriod the queryPeriod to set
     */
    public void setQueryPeriod(long queryPeriod) {
        this.queryPeriod = queryPeriod;
    }

    /**
     * 处理收集性能数据业务
     * 
     * @throws InterruptedException
     */
    public void process() throws InterruptedException {
        AppSetQueryRequest appSetQueryRequest = new AppSetQueryRequest();
        // The request is sent with pageSize -1, and every entry in the returned list is processed.
        appSetQueryRequest.pageSize = -1;
        // The raw cast treats each list element as AppSetInfo; an element of another type would
        // throw ClassCastException, which run then logs.
        for (AppSetInfo appSetInfo : (List<AppSetInfo>) (List) appSetDao.selectAllAppSet(appSetQueryRequest).getList()) {
            // Multi-node sets are looked up by app set id, the others by app set name.
            if(appSetInfo.isMultiNode()){
                collectMultiNodePerformance(appSetInfo.getId(),queryPeriod);
            }else{
                String appSetName = appSetInfo.getAppSetName();
                // Each detail names one service of the app set. Its container detail is fetched
                // only to get the container id; the running flag comes from the app set detail.
                List<ComposeUIAppSetDetail> appSetDetails = composeUI.getAppSetDetails(appSetName);
                for (ComposeUIAppSetDetail composeUIAppSetDetail : appSetDetails) {
                    ComposeUIContainerDetail containerDetail = composeUI.getContainerDetail(appSetName,
                                                                                       composeUIAppSetDetail.getName());
                    collectContainerPerformance(composeUIAppSetDetail.isRunning(), containerDetail.getId(), queryPeriod);
                }
            }
            
        }
    }

    private void collectContainerPerformance(boolean running, String containerId, long queryPeriod)
                                                                                                   throws InterruptedException {
        // Stopped containers are not queried at all.
        if (running) {
            PerformanceItem cpuPerformance = docker.queryRealTimePerformance(containerId, MetricType.CPU, queryPeriod);

            // CPU acts as a gate: when it returns null, the other three metrics are not queried
            // either. The later results are passed on even when null, and
            // addHistoricalPerformanceInfo then records nothing for them.
            if (cpuPerformance != null) {
                performanceDataManager.addHistoricalPerformanceInfo(containerId, MetricType.CPU, cpuPerformance);

                PerformanceItem memoryPerformance = docker.queryRealTimePerformance(containerId,
                                                                                    MetricType.RAM,
                                                                                    queryPeriod);
                performanceDataManager.addHistoricalPerformanceInfo(containerId, MetricType.RAM, memoryPerformance);

                PerformanceItem networkOutputPerformance = docker.queryRealTimePerformance(containerId,
                                                                                           MetricType.NETWORK_OUTPUT,
                                                                                           queryPeriod);
                performanceDataManager.addHistoricalPerformanceInfo(containerId,
                                                                    MetricType.NETWORK_OUTPUT,
                                                                    networkOutputPerformance);

                PerformanceItem networkInputPerformance = docker.queryRealTimePerformance(containerId,
                                                                                          MetricType.NETWORK_INPUT,
                                                                                          queryPeriod);
                performanceDataManager.addHistoricalPerformanceInfo(containerId,
                                                                    MetricType.NETWORK_INPUT,
                                                                    networkInputPerformance);
            }
        }
    }

    private void collectMultiNodePerformance(String appSetId,long queryPeriod) throws InterruptedException {
        // Containers are processed one at a time in list order, and each one does four queries in
        // sequence.
        dockerComponent.getContainerEntityList(appSetId).stream().forEach((ContainerEntity entity)->{
            PerformanceItem cpuPerformance = this.dockerComponent.queryRealTimePerformance(entity, MetricType.CPU, queryPeriod);
            // The same CPU gate as in collectContainerPerformance applies here.
            if (cpuPerformance != null) {
                // The entity id becomes the Zabbix host name under which all four metrics are
                // stored.
                String containerId=entity.getId();
                performanceDataManager.addHistoricalPerformanceInfo(containerId, MetricType.CPU, cpuPerformance);

                PerformanceItem memoryPerformance = this.dockerComponent.queryRealTimePerformance(entity,
                                                                                    MetricType.RAM,
                                                                                    queryPeriod);
                performanceDataManager.addHistoricalPerformanceInfo(containerId, MetricType.RAM, memoryPerformance);

                PerformanceItem networkOutputPerformance = this.dockerComponent.queryRealTimePerformance(entity,
                                                                                           MetricType.NETWORK_OUTPUT,
                                                                                           queryPeriod);
                performanceDataManager.addHistoricalPerformanceInfo(containerId,
                                                                    MetricType.NETWORK_OUTPUT,
                                                                    networkOutputPerformance);

                PerformanceItem networkInputPerformance = this.dockerComponent.queryRealTimePerformance(entity,
                                                                                          MetricType.NETWORK_INPUT,
                                                                                          queryPeriod);
                performanceDataManager.addHistoricalPerformanceInfo(containerId,
                                                                    MetricType.NETWORK_INPUT,
                                                                    networkInputPerformance);
            }
        });
        
    }

    @Override
    public void run() {
        // An InterruptedException restores the interrupt flag. Any other exception is logged
        // rather than thrown, since an uncaught exception would cancel the java.util.Timer and
        // stop all later runs.
        try {
            process();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }
}
