/*
 * Reads an int and hands it to ZabbixItemState.valueof, returning that result unchanged. It is
 * registered for ZabbixItemState in ZabbixFastjsonConfig's parser.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.torrerio.imanager.commontypes.ZabbixItemState;

import java.lang.reflect.Type;

public class ZabbixItemStateDeserializer implements ObjectDeserializer {
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object o) {
        return (T)ZabbixItemState.valueof(parser.parseObject(int.class));
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
