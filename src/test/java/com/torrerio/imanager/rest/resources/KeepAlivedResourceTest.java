package com.torrerio.imanager.rest.resources;

import static org.junit.Assert.assertEquals;

import com.torrerio.imanager.configuration.commontypes.KeepAlivedInterfaceOption;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KeepAlivedResourceTest {

    @Test
    public void theSuggestedInterfaceHoldsTheAddressIManagerWasReachedThrough() throws Exception {
        List<KeepAlivedInterfaceOption> options = Arrays.asList(option("eth0", "172.17.0.2/16"),
                option("ens33", "10.0.0.5/24", "10.0.0.100/32"));
        assertEquals(1, KeepAlivedResource.findInterfaceIndex(options, "10.0.0.100"));
        assertEquals(0, KeepAlivedResource.findInterfaceIndex(options, "172.17.0.2:8390"));
        assertEquals(-1, KeepAlivedResource.findInterfaceIndex(options, "127.0.0.1"));
    }

    /**
     * Builds an option by adding to its own inets list.
     */
    private static KeepAlivedInterfaceOption option(String name, String... inets) {
        KeepAlivedInterfaceOption option = new KeepAlivedInterfaceOption();
        option.name = name;
        option.inets.addAll(Arrays.asList(inets));
        return option;
    }
}
