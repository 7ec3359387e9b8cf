/*
 * Message keys for monitoring status and error texts covering iServer, iPortal, application,
 * system and database checks. Each key is resolved through cal10n against the bundle named below,
 * for either listed locale.
 */
package com.torrerio.imanager.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * Each locale's bundle is found from this base name, and it needs an entry for every constant
 * before that constant can be turned into text.
 */
@BaseName("com.torrerio.imanager.impl.MonitoringMisResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum MonitorMisi18nResource {
    ISERVER_NORMAL, CAN_NOT_VISIT_ISERVER, // 无法访问iServer
    CAN_NOT_GET_ISERVER_STATE, // 无法获取iServer状态
    IPORTAL_NORMAL, // iPortal正常
    CAN_NOT_VISIT_IPORTAL, // 无法访问iPortal
    CANNOT_GET_IPORTAL_STATE, // 无法获取iPortal状态
    CAN_NOT_GET_APP_MEMORY_ALARM_STATE, // 无法获取进程内存占用告警状态
    CAN_NOT_GET_APP_STATE, // 无法获取应用状态
    CAN_NOT_GET_AVERAGE_RESPONSE_TIME_ALRAM_STATE, // 无法获取平均响应时间告警状态
    CAN_NOT_GET_SYSTEM_CPU_STATE, // 无法获取系统CPU状态
    CAN_NOT_GET_DATEBASE_STATE, // 无法获取数据库状态
    CAN_NOT_GET_SYSTEM_STATE, // 无法获取系统状态
    ILLEGAL_ARGUMENT, // 参数不合法
    ADDED_NODE_NOT_SUPPORT_OPERATION, // 当前扩展的资源节点不支持您所执行的操作
    CLUSTER_NODE_NOT_SUPPORT_OPERATION, // 当前集群环境节点不支持您所执行的操作
    LICENSE_LIMIT_ADD; // 已达最大添加个数
}
