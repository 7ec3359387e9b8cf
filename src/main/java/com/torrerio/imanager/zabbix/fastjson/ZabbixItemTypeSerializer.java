/*
 * Writes a ZabbixItemType as its getValue integer, the same number ZabbixItemTypeDeserializer
 * accepts. It is registered in ZabbixFastjsonConfig.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.torrerio.imanager.commontypes.ZabbixItemType;

import java.io.IOException;
import java.lang.reflect.Type;

public class ZabbixItemTypeSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        ZabbixItemType zabbixType = (ZabbixItemType) object;
        serializer.getWriter().writeInt(zabbixType.getValue());
    }
}
