package com.torrerio.imanager.impl.components;

import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceInfo;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixItem;
import com.torrerio.imanager.components.AppSetContainerComponent;
import com.torrerio.imanager.components.AppSetPerformanceComponent;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.zabbix.Zabbix;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one metric series per container of an app set from Zabbix history.
 */
public class AppSetPerformanceComponentImpl implements AppSetPerformanceComponent {
    private static Logger logger = LoggerFactory.getLogger(AppSetPerformanceComponentImpl.class);
    private Zabbix zabbix;
    protected AppSetDao appSetDao;
    private AppSetContainerComponent singleNodeContainerComponent;
    private AppSetContainerComponent multiNodeContainerComponent;

    public void setZabbix(Zabbix zabbix){
        this.zabbix=zabbix;
    }
    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }
    public void setSingleNodeAppSetContainerComponent(AppSetContainerComponent singleNodeContainerComponent){
        this.singleNodeContainerComponent=singleNodeContainerComponent;
    }
    public void setMultiNodeAppSetContainerComponent(AppSetContainerComponent multiNodeContainerComponent){
        this.multiNodeContainerComponent=multiNodeContainerComponent;
    }
    /**
     * names and itemsPerformance stay index-aligned. Every container adds one name and exactly one
     * series. The series is empty when there is no Zabbix host, on IllegalArgumentException, or on
     * IOException.
     */
    @Override
    public PerformanceInfo getPerformance(String appsetId, MetricType metric, long from, long to) {
        PerformanceInfo performanceInfo=new PerformanceInfo();
        AppSetInfo appSetInfo=appSetDao.selectAppSetById(appsetId);
        List<ContainerEntity> containerEntityList=Lists.newArrayList();
        // Multi-node app sets look up containers by id. Single-node app sets look them up by app
        // set name.
        if(appSetInfo.isMultiNode()){
            containerEntityList=multiNodeContainerComponent.getContainerEntityList(appsetId);
        }else{
            containerEntityList=singleNodeContainerComponent.getContainerEntityList(appSetInfo.getAppSetName());
        }
        for(ContainerEntity entity:containerEntityList){
            try {
                performanceInfo.names.add(entity.getName());
                String hostId=zabbix.getHostId(entity.getId());
                if(StringUtils.isBlank(hostId)){
                    performanceInfo.itemsPerformance.add(Lists.newArrayList());
                }else {
                    try {
                        ZabbixItem item = zabbix.getItem(hostId, metric.name());
                        List<ZabbixHistory> historyList = zabbix.getHistoryByDateRange(item, from, to);
                        List<PerformanceItem> performanceItems = Lists.newArrayList();
                        for (int j = 0; j < historyList.size(); j++) {
                            ZabbixHistory history = historyList.get(j);
                            // Values are parsed as Float. A non-numeric value throws
                            // NumberFormatException, an IllegalArgumentException, so the whole
                            // series for that container becomes empty.
                            performanceItems.add(new PerformanceItem(Float.valueOf(history.getValue()), history.getClock().getTime()));
                        }
                        performanceInfo.itemsPerformance.add(performanceItems);
                    } catch (IllegalArgumentException ex) {
                        logger.debug(ex.getMessage(), ex);
                        performanceInfo.itemsPerformance.add(Lists.newArrayList());
                    }
                }
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
                performanceInfo.itemsPerformance.add(Lists.newArrayList());
            }
        }
        return performanceInfo;
    }
}
