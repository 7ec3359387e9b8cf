/*
 * Carries one trigger entry for an overview graph as public fields, typed by
 * TriggerOverviewElement.TriggerType.
 */
package com.torrerio.imanager.commontypes;

public class TriggerGraphOverviewDto {
    public String appId;
    public String zabbixTriggerId;
    public TriggerOverviewElement.TriggerType type;
    public String name;
    public String address;
}
