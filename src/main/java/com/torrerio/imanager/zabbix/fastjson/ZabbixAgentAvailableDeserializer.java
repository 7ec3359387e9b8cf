/*
 * Turns a JSON integer into a ZabbixAgentAvailable by parsing an int and passing it to
 * ZabbixAgentAvailable.valueof. ZabbixFastjsonConfig registers it for that type.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.torrerio.imanager.commontypes.ZabbixAgentAvailable;

import java.lang.reflect.Type;

public class ZabbixAgentAvailableDeserializer implements ObjectDeserializer{
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object o) {
        // The type and field-name arguments are not consulted.
        return (T)ZabbixAgentAvailable.valueof(parser.parseObject(int.class));
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
