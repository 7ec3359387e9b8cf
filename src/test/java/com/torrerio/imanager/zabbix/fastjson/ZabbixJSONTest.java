/*
 * Tests ZabbixJSON on Zabbix host data. A ZabbixHost with UNMONITORED status serializes to the
 * number 1 and parses back, wrapped in a JSON-RPC result, to the same constant. A JSON-RPC error
 * member makes parsing throw IllegalStateException carrying the error's data text.
 */
package com.torrerio.imanager.zabbix.fastjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torrerio.imanager.commontypes.ZabbixHost;
import com.torrerio.imanager.commontypes.ZabbixHostStatus;
import com.torrerio.imanager.commontypes.ZabbixResponse;

import java.util.List;

import org.junit.Test;

public class ZabbixJSONTest {

    /**
     * The anonymous subclass keeps the full generic type, so result is parsed into a list of
     * ZabbixHost.
     */
    private static final TypeReference<ZabbixResponse<List<ZabbixHost>>> HOSTS =
            new TypeReference<ZabbixResponse<List<ZabbixHost>>>() {};

    @Test
    public void hostStatusTravelsAsZabbixNumber() {
        ZabbixHost host = new ZabbixHost();
        host.setHost("SM_APP_1");
        host.setStatus(ZabbixHostStatus.UNMONITORED);
        String json = ZabbixJSON.toJSONString(host);
        assertEquals(1, JSON.parseObject(json).getIntValue("status"));

        // Builds a JSON-RPC reply around the serialized host, as in a host listing.
        String response = "{\"jsonrpc\":\"2.0\",\"result\":[" + json + "],\"id\":1}";
        ZabbixHost parsed = ZabbixJSON.parseObject(response, HOSTS).getResult().get(0);
        // Enum constants are singletons, so assertSame checks that the number mapped back to
        // UNMONITORED itself.
        assertSame(ZabbixHostStatus.UNMONITORED, parsed.getStatus());
        assertEquals("SM_APP_1", parsed.getHost());
    }

    @Test
    public void zabbixErrorBecomesException() {
        String response = "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32602,\"message\":\"Invalid params.\","
                + "\"data\":\"No permissions.\"},\"id\":1}";
        try {
            ZabbixJSON.parseObject(response, HOSTS);
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("No permissions."));
            return;
        }
        // Reached only when parsing returns normally; any other exception type propagates and
        // fails the test as well.
        throw new AssertionError("error response accepted");
    }
}
