/*
 * Maps alarm types to format templates for Zabbix trigger expressions; types not put here get
 * null. %1$s takes the host, and for the averaged types %2$f is the threshold and %3$d the period,
 * e.g. CPU with ("web1", 80.0, 300) gives "{web1:system.cpu.utilisation.avg(300)}>80.000000".
 */
package com.torrerio.imanager.utils;

import com.google.common.collect.Maps;
import com.torrerio.imanager.commontypes.AlarmType;

import java.util.Map;

public class AlarmExpressionMap {
    private static final Map<AlarmType, String> expressions = Maps.newHashMap();

    static {
        expressions.put(AlarmType.CPU, "{%1$s:system.cpu.utilisation.avg(%3$d)}>%2$f");
        expressions.put(AlarmType.AppStatus, "{%1$s:net.tcp.service[tcp,,{$PORT}].last(,2)}=0");
        // Here %2$s and %3$s are both strings, placed inside the net.tcp.service key.
        expressions.put(AlarmType.DBStatus, "{%1$s:net.tcp.service[tcp,%2$s,%3$s].last(,2)}=0");
        expressions.put(AlarmType.OSMEM, "{%1$s:system.memory.used.avg(%3$d)}>%2$f");
        expressions.put(AlarmType.AppMEM, "{%1$s:process.memory.used.avg(%3$d)}>%2$f");
        expressions.put(AlarmType.AvgProcessingTime, "{%1$s:tomcat.processingtime.avginterval.avg(%3$d)}>%2$f");
    }

    public static String get(AlarmType alarmType) {
        return expressions.get(alarmType);
    }
}
