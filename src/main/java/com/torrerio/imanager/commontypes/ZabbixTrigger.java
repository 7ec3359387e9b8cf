/*
 * Holds one trigger's id, expression, description, priority, value, status, state and lastChange
 * as a mutable bean, with run-together accessor names such as getTriggerid and getLastchange.
 * Unlike ZabbixItem, no field has a default: the object fields start as null and lastChange starts
 * at 0. Equality covers all eight fields, and each typed field is compared with its own equals.
 * For ZabbixStatus and ZabbixTriggerPriority that is object identity, so a priority made with the
 * public constructor never equals the matching constant.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixTrigger {

	private String triggerId;
	private String expression;
	private String description;
	private ZabbixTriggerPriority priority;
	private ZabbixTriggerValue value;
	private ZabbixStatus status;
	private ZabbixTriggerState state;
	/**
	 * A long, so it reads 0 until it is set, and equals and hashCode compare it by value.
	 */
	private long lastChange;

	public String getTriggerid() {
		return triggerId;
	}

	public void setTriggerid(String triggerid) {
		this.triggerId = triggerid;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ZabbixTriggerPriority getPriority() {
		return priority;
	}

	public void setPriority(ZabbixTriggerPriority priority) {
		this.priority = priority;
	}

	public ZabbixTriggerValue getValue() {
		return value;
	}

	public void setValue(ZabbixTriggerValue value) {
		this.value = value;
	}

	public ZabbixStatus getStatus() {
		return status;
	}

	public void setStatus(ZabbixStatus status) {
		this.status = status;
	}

	public ZabbixTriggerState getState() {
		return state;
	}

	public void setState(ZabbixTriggerState state) {
		this.state = state;
	}

	public long getLastchange() {
		return lastChange;
	}

	public void setLastchange(long lastchange) {
		this.lastChange = lastchange;
	}

	@Override
	public int hashCode() {
		// The fields are listed in the same order as in equals, which keeps equal triggers on
		// equal hash codes.
		return new HashCodeBuilder().append(triggerId).append(expression).append(description).append(priority)
				.append(value).append(status).append(state).append(lastChange).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixTrigger trigger = (ZabbixTrigger) obj;
		return new EqualsBuilder().append(triggerId, trigger.triggerId).append(expression, trigger.expression)
				.append(description, trigger.description).append(priority, trigger.priority).append(value, trigger.value)
				.append(status, trigger.status).append(state, trigger.state).append(lastChange, trigger.lastChange)
				.isEquals();
	}

}
