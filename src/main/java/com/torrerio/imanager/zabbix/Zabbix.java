/*
 * Declares the operations the rest of the program uses against a Zabbix server: host groups,
 * hosts, templates, items and their history, triggers, user macros, web scenarios and proxies.
 * Every method may throw IOException, so callers must handle or propagate it at each call. Lookups
 * and creations work through String ids or names, and the creation methods hand back a String.
 */
package com.torrerio.imanager.zabbix;

import com.torrerio.imanager.commontypes.ZabbixHistory;
import com.torrerio.imanager.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.ZabbixHostGroup;
import com.torrerio.imanager.commontypes.ZabbixHostInterface;
import com.torrerio.imanager.commontypes.ZabbixItem;
import com.torrerio.imanager.commontypes.ZabbixItemDataType;
import com.torrerio.imanager.commontypes.ZabbixItemType;
import com.torrerio.imanager.commontypes.ZabbixItemValueType;
import com.torrerio.imanager.commontypes.ZabbixStatus;
import com.torrerio.imanager.commontypes.ZabbixTemplate;
import com.torrerio.imanager.commontypes.ZabbixTrigger;
import com.torrerio.imanager.commontypes.ZabbixTriggerPriority;
import com.torrerio.imanager.commontypes.ZabbixUserMacro;
import com.torrerio.imanager.commontypes.ZabbixWebScenarioInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Zabbix {

    ZabbixHostGroup getHostGroup(String name) throws IOException;

    String createHost(String host, List<ZabbixHostInterface> interfaces, List<ZabbixHostGroup> groups, List<ZabbixTemplate> templates, List<ZabbixUserMacro> userMacros, String proxyId) throws IOException;

    ZabbixHost getHost(String host) throws IOException;

    /**
     * Comes in two overloads: one takes an array of host ids, the other a single String.
     */
    void deleteHost(String[] hostIds) throws IOException;

    void deleteHost(String hostIds) throws IOException;

    ZabbixTemplate getTemplate(String template) throws IOException;

    void updateHostTemplate(String hostId, List<ZabbixTemplate> list) throws IOException;

    /**
     * Item creation needs the host and interface ids plus the type, data type, value type and
     * status types, which ZabbixFastjsonConfig maps to and from JSON; delay is a plain int.
     */
    String createItem(String hostId, String key, String name, String interfaceId, ZabbixItemType type, ZabbixItemDataType dataType, ZabbixItemValueType valueType, ZabbixStatus status, int delay, String description) throws IOException;

    ZabbixItem getItem(String hostId, String key) throws IOException;

    ZabbixItem getWebItem(String hostId, String key) throws IOException;

    /**
     * History for an item can be read in two ways: by a from/till range given as longs, or by a
     * count of entries.
     */
    List<ZabbixHistory> getHistoryByDateRange(ZabbixItem item, long from, long till) throws IOException;

    List<ZabbixHistory> getHistoryByCount(ZabbixItem item, int count) throws IOException;

    String createTrigger(String description, ZabbixTriggerPriority priority, ZabbixStatus status, String expression) throws IOException;

    void updateTrigger(ZabbixTrigger node) throws IOException;

    void deleteTrigger(String triggerId) throws IOException;

    void updateTriggerStatus(ZabbixTrigger trigger) throws IOException;

    ZabbixTrigger getTrigger(String triggerId) throws IOException;

    List<ZabbixTrigger> getTriggersByHostId(String hostId) throws IOException;

    /**
     * Trigger lookups come in per-host and multi-id forms, each with a separate problem-only
     * variant.
     */
    List<ZabbixTrigger> getProblemTriggersByHostId(String hostId) throws IOException;

    List<ZabbixTrigger> getTriggers(String[] triggerIds) throws IOException;

    List<ZabbixTrigger> getProblemTriggers(String[] hostIds) throws IOException;

    String createUserMacro(String hostId, String macro, String value) throws IOException;

    boolean importTemplate(String template) throws IOException;

    String getHostId(String hostName) throws IOException;

    /**
     * Takes the macros as a name-to-value map for one host id.
     */
    void updateHostMacro(String hostId, Map<String, String> macros) throws IOException;

    String createWebScenario(ZabbixWebScenarioInfo scenario) throws IOException;

    List<ZabbixWebScenarioInfo> getWebScenario(String[] hostIds) throws IOException;

    /**
     * getProxyId looks a proxy up by name, and createZabbixProxy creates one by name; both return
     * a String.
     */
    String getProxyId(String name) throws IOException;

    String createZabbixProxy(String name) throws IOException;
}
