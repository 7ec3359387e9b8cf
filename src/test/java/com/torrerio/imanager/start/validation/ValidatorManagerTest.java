/*
 * Checks that a Zabbix server that doesn't answer stops validation unless forced through. The
 * validator points at port 1 of the local machine, where the test expects no answer, and the
 * manager must throw an IllegalArgumentException naming host and port; after setForceThrough(true)
 * the same validate call must return without throwing.
 */
package com.torrerio.imanager.start.validation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class ValidatorManagerTest {

    @Test
    public void aServerThatDoesNotAnswerStopsTheStartUnlessForcedThrough() {
        ZabbixValidator zabbix = new ZabbixValidator();
        zabbix.setAddress("http://127.0.0.1:1/api_jsonrpc.php");
        ValidatorManager manager = new ValidatorManager();
        manager.setCount(2);
        manager.setInterval(10);
        manager.setList(Collections.<Validator>singletonList(zabbix));
        try {
            manager.validate();
            fail("validated a server that does not answer");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("zabbix server(127.0.0.1:1) validate failed"));
        }
        zabbix.setForceThrough(true);
        manager.validate();
    }
}
