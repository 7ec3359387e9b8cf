package com.torrerio.imanager.monitor;

import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;

import java.util.List;

/**
 * <p>
 * <b>PerformanceDataManager</b>
 * </p>
 * <p>
 * 性能数据管理器,用于管理查询得到的性能数据
 * </p>
 * 
 *
 */
public interface PerformanceDataManager {

    /**
     * 添加历史性能
     * 
     * @param uuid
     * @param metricType
     * @param performanceInfo
     */
    void addHistoricalPerformanceInfo(String uuid, MetricType metricType, PerformanceItem performanceInfo);

    /**
     * 清除指定容器的性能数据
     * 
     * @param containerIds
     */
    void clearPerformanceDatas(List<String> containerIds);
}
