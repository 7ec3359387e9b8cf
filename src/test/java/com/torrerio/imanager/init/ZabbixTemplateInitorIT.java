/*
 * Integration test that the started server has imported its service templates into Zabbix and
 * created its proxy. Items are grouped by the name of the template that owns them, using a map
 * from template id to template host name. The sorted item names of each template are then compared
 * as text.
 */
package com.torrerio.imanager.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class ZabbixTemplateInitorIT {

    @Test
    public void theStartImportsTheTemplatesOfServicesAndCreatesTheProxy() throws Exception {
        // An admin call that must answer 200 comes first, so the server is reachable before Zabbix
        // is read.
        Client.admin().get("/web/api/service.json").expect(200);
        JSONObject zabbix = Monitoring.zabbix();
        Map<String, String> templates = new HashMap<>();
        for (Object template : zabbix.getJSONObject("templates").values()) {
            templates.put(((JSONObject) template).getString("templateid"), ((JSONObject) template).getString("host"));
        }
        Map<String, Set<String>> items = new HashMap<>();
        for (Object item : zabbix.getJSONObject("items").values()) {
            String template = templates.get(((JSONObject) item).getString("hostid"));
            // Items whose host is not one of the templates are skipped.
            if (template != null) {
                // TreeSet keeps the names sorted, so toString gives a stable order to compare
                // against.
                items.computeIfAbsent(template, name -> new TreeSet<>()).add(((JSONObject) item).getString("name"));
            }
        }
        assertEquals("[M_SysCPU, M_SysMemTotal, M_SysMemUsed]", items.get("SuperMap Host Linux Template").toString());
        assertEquals("[M_SysCPU, M_SysMemTotal, M_SysMemUsed]", items.get("SuperMap Host Windows Template").toString());
        assertTrue(items.get("SuperMap Tomcat Template").toString(), items.get("SuperMap Tomcat Template").contains("M_PortTCP"));
        assertTrue(zabbix.getJSONObject("proxies").toJSONString().contains("\"iManager Proxy\""));
    }
}
