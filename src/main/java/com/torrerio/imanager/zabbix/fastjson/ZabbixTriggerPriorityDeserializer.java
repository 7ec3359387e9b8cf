/*
 * Reads a ZabbixTriggerPriority by parsing the current JSON token as an int and passing it to
 * ZabbixTriggerPriority.valueof, the reverse of ZabbixTriggerPrioritySerializer, which writes
 * getValue() as a number.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;

import java.lang.reflect.Type;

public class ZabbixTriggerPriorityDeserializer implements ObjectDeserializer {

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        return (T)ZabbixTriggerPriority.valueof(parser.<Integer> parseObject(int.class));
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

}
