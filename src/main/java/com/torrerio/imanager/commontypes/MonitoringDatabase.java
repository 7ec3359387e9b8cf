/*
 * JAXB-bound model of one database entry in a monitoring template: a DBType plus its list of
 * MonitoringDatabaseItem entries. Fields are bound directly rather than through getters, so the
 * XML has a type element and an items wrapper holding repeated item elements. Equality and hash
 * both cover type and items, and List.equals makes item order part of equality.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <p>
 * 监控模板中的单个数据库
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitoringDatabase {
	@XmlElement(name = "type")
	private DBType type;

	@XmlElementWrapper(name = "items")
	@XmlElement(name = "item")
	private List<MonitoringDatabaseItem> items = Lists.newArrayList();

	public MonitoringDatabase() {}

	public DBType getType() {
		return type;
	}

	public void setType(DBType type) {
		this.type = type;
	}

	public List<MonitoringDatabaseItem> getItems() {
		return items;
	}

	public void setItems(List<MonitoringDatabaseItem> items) {
		this.items = items;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		return builder//
				.append(type)//
				.append(items)//
				.hashCode();
	}

	/**
	 * The instanceof test returns false for null and lets subclass instances compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof MonitoringDatabase))
			return false;
		MonitoringDatabase that = (MonitoringDatabase) obj;
		EqualsBuilder builder = new EqualsBuilder()//
				.append(this.type, that.type)//
				.append(this.items, that.items)//
		;// end builder
		return builder.isEquals();
	}
}
