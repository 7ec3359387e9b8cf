/*
 * Describes one monitored item as a mutable bean whose accessors use run-together and underscore
 * spellings such as getKey_, getValue_type and getData_type, while the fields are camel case. Four
 * typed fields start with defaults: value type NUMERICUNSIGNED, data type DECIMAL, status ENABLE
 * and state NORMAL. type stays null and delay stays 0 until they are set. Equality and hash code
 * cover all twelve fields, including lastValue, so two snapshots of one item that differ only in
 * their last value are unequal.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixItem {

	private String itemId;
	private String hostId;
	private String interfaceId;
	private String key;
	private String name;
	private ZabbixItemType type;
	/**
	 * These defaults are the registered constants, and valueof(3) returns the same object as
	 * NUMERICUNSIGNED. An item read back with codes 3, 0, 0 and 0 therefore equals a default one
	 * even though these types compare by identity.
	 */
	private ZabbixItemValueType valueType = ZabbixItemValueType.NUMERICUNSIGNED;
	private ZabbixItemDataType dataType = ZabbixItemDataType.DECIMAL;
	private ZabbixStatus status = ZabbixStatus.ENABLE;
	private ZabbixItemState state = ZabbixItemState.NORMAL;
	private int delay;
	private String lastValue;

	public String getItemid() {
		return itemId;
	}

	public void setItemid(String itemid) {
		this.itemId = itemid;
	}

	public String getHostid() {
		return hostId;
	}

	public void setHostid(String hostid) {
		this.hostId = hostid;
	}

	public String getInterfaceid() {
		return interfaceId;
	}

	public void setInterfaceid(String interfaceid) {
		this.interfaceId = interfaceid;
	}

	public String getKey_() {
		return key;
	}

	public void setKey_(String key_) {
		this.key = key_;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ZabbixItemType getType() {
		return type;
	}

	public void setType(ZabbixItemType type) {
		this.type = type;
	}

	public ZabbixItemValueType getValue_type() {
		return valueType;
	}

	public void setValue_type(ZabbixItemValueType value_type) {
		this.valueType = value_type;
	}

	public ZabbixItemDataType getData_type() {
		return dataType;
	}

	public void setData_type(ZabbixItemDataType data_type) {
		this.dataType = data_type;
	}

	public ZabbixStatus getStatus() {
		return status;
	}

	public void setStatus(ZabbixStatus status) {
		this.status = status;
	}

	public ZabbixItemState getState() {
		return state;
	}

	public void setState(ZabbixItemState state) {
		this.state = state;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getLastvalue() {
		return lastValue;
	}

	public void setLastvalue(String lastvalue) {
		this.lastValue = lastvalue;
	}

	@Override
	public int hashCode() {
		// The fields are listed in the same order as in equals, which keeps equal items on equal
		// hash codes.
		return new HashCodeBuilder().append(itemId).append(hostId).append(interfaceId).append(key).append(name)
				.append(type).append(valueType).append(dataType).append(status).append(state).append(delay)
				.append(lastValue).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixItem item = (ZabbixItem) obj;
		return new EqualsBuilder().append(itemId, item.itemId).append(hostId, item.hostId)
				.append(interfaceId, item.interfaceId).append(key, item.key).append(name, item.name)
				.append(type, item.type).append(valueType, item.valueType).append(dataType, item.dataType)
				.append(status, item.status).append(state, item.state).append(delay, item.delay)
				.append(lastValue, item.lastValue).isEquals();
	}

}
