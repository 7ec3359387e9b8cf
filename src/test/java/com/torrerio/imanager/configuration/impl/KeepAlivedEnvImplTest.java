/*
 * Feeds InterfaceParser a captured listing in the format of ip addr with three interfaces: a
 * loopback, ens33 with two IPv4 addresses and one IPv6 address, and docker0 with no inet line.
 */
package com.torrerio.imanager.configuration.impl;

import static org.junit.Assert.assertEquals;

import com.torrerio.imanager.configuration.commontypes.KeepAlivedInterfaceOption;

import java.util.List;

import org.junit.Test;

public class KeepAlivedEnvImplTest {

    @Test
    public void theOptionsAreTheInterfacesWhoseFirstAddressIsNotTheLoopback() throws Exception {
        String ip = "1: lo: <LOOPBACK,UP,LOWER_UP> mtu 65536 qdisc noqueue state UNKNOWN group default qlen 1000\n"
                + "    link/loopback 00:00:00:00:00:00 brd 00:00:00:00:00:00\n"
                + "    inet 127.0.0.1/8 scope host lo\n"
                + "2: ens33: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc pfifo_fast state UP group default\n"
                + "    link/ether 00:0c:29:3e:5b:7a brd ff:ff:ff:ff:ff:ff\n"
                + "    inet 10.0.0.5/24 brd 10.0.0.255 scope global ens33\n"
                + "    inet 10.0.0.100/32 scope global ens33\n"
                + "    inet6 fe80::20c:29ff:fe3e:5b7a/64 scope link\n"
                + "3: docker0: <NO-CARRIER,BROADCAST,MULTICAST,UP> mtu 1500 qdisc noqueue state DOWN group default\n"
                + "    link/ether 02:42:5c:1d:2e:3f brd ff:ff:ff:ff:ff:ff\n";
        List<KeepAlivedInterfaceOption> options = new KeepAlivedEnvImpl.InterfaceParser().parseInterfaces(ip);
        // Only ens33 becomes an option: lo is dropped for its loopback address, and docker0 has no
        // inet line.
        assertEquals(1, options.size());
        assertEquals("ens33", options.get(0).name);
        // The inets keep their prefix lengths and their order of appearance, and the inet6 address
        // is not among them.
        assertEquals("[10.0.0.5/24, 10.0.0.100/32]", options.get(0).inets.toString());
    }
}
