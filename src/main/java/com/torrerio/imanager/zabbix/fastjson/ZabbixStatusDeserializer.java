/*
 * Reads a ZabbixStatus by parsing the current JSON token as an int and passing it to
 * ZabbixStatus.valueof, the reverse of ZabbixStatusSerializer, which writes getValue() as a
 * number.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.torrerio.imanager.commontypes.ZabbixStatus;

import java.lang.reflect.Type;

public class ZabbixStatusDeserializer implements ObjectDeserializer {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        return (T) ZabbixStatus.valueof(parser.<Integer> parseObject(int.class));
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

}
