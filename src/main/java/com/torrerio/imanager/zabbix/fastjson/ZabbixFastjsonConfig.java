/*
 * Builds and caches one fastjson ParserConfig and one SerializeConfig that map the Zabbix common
 * types to custom converters, with ZabbixAuthentication handled on output only. Both getters are
 * synchronized and fill their config on the first call, so every caller shares the same instance
 * afterwards. A caller that registers more handlers on a returned config changes them for
 * everyone. Types without an entry fall back to fastjson's default handling.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;

public class ZabbixFastjsonConfig {

    /**
     * Stays null until the first getParserConfig call; only that synchronized method reads or
     * writes it.
     */
    private static ParserConfig parserConfig = null;
    public static synchronized ParserConfig getParserConfig() {
        // The null check under the class lock makes the registrations run once; without
        // synchronized, two threads could each build a config and one of them would be lost.
        if(parserConfig == null){
            parserConfig = new ParserConfig();
            // Eleven types get deserializers; the same types plus ZabbixAuthentication get
            // serializers below, so reading and writing match for all but that one.
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixHostInterfaceType.class, new ZabbixHostInterfaceTypeDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixHostStatus.class, new ZabbixHostStatusDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixItemDataType.class, new ZabbixItemDataTypeDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixItemState.class, new ZabbixItemStateDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixStatus.class, new ZabbixStatusDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixItemType.class, new ZabbixItemTypeDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixItemValueType.class, new ZabbixItemValueTypeDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixTriggerPriority.class, new ZabbixTriggerPriorityDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixTriggerValue.class, new ZabbixTriggerValueDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixAgentAvailable.class, new ZabbixAgentAvailableDeserializer());
            parserConfig.putDeserializer(com.torrerio.imanager.commontypes.ZabbixTriggerState.class, new ZabbixTriggerStateDeserializer());
        }
        // Later calls return the cached instance without registering again.
        return parserConfig;
    }

    /**
     * Uses the same lazy, lock-guarded pattern as parserConfig, built on its own first request.
     */
    private static SerializeConfig serializeConfig = null;
    public static synchronized SerializeConfig getSerializeConfig() {
        if(serializeConfig == null){
            serializeConfig = new SerializeConfig();
            // Makes twelve registrations, and ZabbixAuthentication appears only here.
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixAuthentication.class, new ZabbixAuthenticationSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixHostInterfaceType.class, new ZabbixHostInterfaceTypeSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixHostStatus.class, new ZabbixHostStatusSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixItemDataType.class, new ZabbixItemDataTypeSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixItemState.class, new ZabbixItemStateSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixStatus.class, new ZabbixStatusSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixItemType.class, new ZabbixItemTypeSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixItemValueType.class, new ZabbixItemValueTypeSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixTriggerPriority.class, new ZabbixTriggerPrioritySerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixTriggerValue.class, new ZabbixTriggerValueSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixAgentAvailable.class, new ZabbixAgentAvailableSerializer());
            serializeConfig.put(com.torrerio.imanager.commontypes.ZabbixTriggerState.class, new ZabbixTriggerStateSerializer());
        }
        return serializeConfig;
    }
}
