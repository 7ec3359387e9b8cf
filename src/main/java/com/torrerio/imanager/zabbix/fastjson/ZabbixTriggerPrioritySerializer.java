/*
 * Writes a ZabbixTriggerPriority as the bare integer from getValue(), so the JSON holds a number
 * rather than a name; ZabbixTriggerPriorityDeserializer turns that integer back through valueof.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;

import java.io.IOException;
import java.lang.reflect.Type;

public class ZabbixTriggerPrioritySerializer implements ObjectSerializer {

    @Override
    public void write(JSONSerializer seriallizer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        ZabbixTriggerPriority priority = (ZabbixTriggerPriority) object;
        seriallizer.getWriter().writeInt(priority.getValue());
    }

}
