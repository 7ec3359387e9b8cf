/*
 * Writes a ZabbixTriggerState as the bare integer from getValue(), so the JSON holds a number
 * rather than a name; ZabbixTriggerStateDeserializer turns that integer back through valueof
 * again.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.torrerio.imanager.commontypes.ZabbixTriggerState;

import java.io.IOException;
import java.lang.reflect.Type;

public class ZabbixTriggerStateSerializer implements ObjectSerializer {

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        ZabbixTriggerState state = (ZabbixTriggerState) object;
        serializer.getWriter().writeInt(state.getValue());
    }
}
