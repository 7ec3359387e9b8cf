/*
 * A named host with a resource type; hostEntities starts as an empty list, so it is non-null until
 * reassigned.
 */
package com.torrerio.icloud.commontypes;

import java.util.ArrayList;
import java.util.List;

public class ZabbixHost {
    public String name;
    public String resourceType;
    public List<ZabbixHostEntity> hostEntities = new ArrayList<ZabbixHostEntity>();
}
