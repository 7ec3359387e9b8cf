/*
 * Message keys for notification texts: email setting errors, web scenario results and suggestions,
 * time units, and alarm categories. Each is resolved from the localized bundle named below.
 */
package com.torrerio.imanager.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

@BaseName("com.torrerio.imanager.impl.Notificationi18nResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum Notificationi18nResource {
    // Keys are matched by their exact constant name, so mixed-case ones such as AppStatus and
    // AvgProcessingTime need bundle entries with identical casing.
    EMAIL_SETTING_ERROR,
    WEB_SCENARIO_DESCRIPTION, // Web场景描述
    WEB_SCENARIO_DESCRIPTION_NOT_EXPECTED, // Web场景结果不符合预期
    WEB_SCENARIO_DESCRIPTION_ERROR, // Web
                                                                        // Monitoring系统未知异常
    WEB_SCENARIO_SUGGEST_CHECK_SERVICE, // 建议排查对应服务是否有异常
    WEB_SCENARIO_SUGGEST_NONE, // 如果多次尝试正常，检查是否为网络原因导致
    DATE_UNIT_DAY, // 天
    DATE_UNIT_HOUR, // 小时
    DATE_UNIT_MINUTE, // 分
    DATE_UNIT_SECOND, // 秒
    CPU, // CPU过高
    AppStatus, // 应用不可用
    DBStatus, // 数据库不可用
    OSMEM, // 操作系统内存不足
    AppMEM, // 应用内存不足
    AvgProcessingTime; // 平均处理时间过长
}
