/*
 * Writes a ZabbixHostStatus as its getValue integer, so the value round-trips through
 * ZabbixHostStatusDeserializer. ZabbixFastjsonConfig installs it.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.torrerio.imanager.commontypes.ZabbixHostStatus;

import java.io.IOException;
import java.lang.reflect.Type;

public class ZabbixHostStatusSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws
            IOException {
        ZabbixHostStatus zabbixType = (ZabbixHostStatus) object;
        // writeInt emits an unquoted number.
        serializer.getWriter().writeInt(zabbixType.getValue());
    }
}
