package com.torrerio.imanager.commontypes;

/**
 * 告警类型
 */
public enum AlarmType {

    /**
     * CPU利用率
     */
    CPU,

    /**
     * 应用状态
     */
    AppStatus,

    /**
     * 数据库连接状态
     */
    DBStatus,

    /**
     * OSMEM，系统内存使用率
     */
    OSMEM,

    /**
     * APPMEM，应用内存使用率
     */
    AppMEM,

    /**
     * AvgProcessingTime, GP应用平均处理时间
     */
    AvgProcessingTime,

}
