/*
 * Writes a ZabbixAuthentication as a JSON string holding getAuth. ZabbixFastjsonConfig registers
 * it for serialization only, with no matching deserializer.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.torrerio.imanager.commontypes.ZabbixAuthentication;

import java.io.IOException;
import java.lang.reflect.Type;

public class ZabbixAuthenticationSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // fastjson routes values of the registered type here, so the cast matches the
        // registration.
        ZabbixAuthentication authType = (ZabbixAuthentication) object;
        serializer.getWriter().writeString(authType.getAuth());
    }
}
