/*
 * JAXB root element databases holding repeated database elements with no wrapper, each bound to
 * one MonitoringDatabase. getDatabaseTemplate looks up the entry for a given DBType.
 */
package com.torrerio.imanager.commontypes;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "databases")
public class MonitoringDatabases{
	@XmlElement(name = "database")
	private List<MonitoringDatabase> databases = Lists.newArrayList();

	public MonitoringDatabases() {}

	public List<MonitoringDatabase> getDatabases() {
		return databases;
	}

	public void setDatabases(List<MonitoringDatabase> databases) {
		this.databases = databases;
	}

	/**
	 * Linear scan that returns the first entry whose type equals dbType, or null when none
	 * matches; every entry's type must be non-null because equals is called on it.
	 */
	public MonitoringDatabase getDatabaseTemplate(DBType dbType) {
		for (int i = 0; i < databases.size(); i++) {
			if (databases.get(i).getType().equals(dbType)) {
				return databases.get(i);
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		// Hash and equality depend only on the databases list, with order included.
		return new HashCodeBuilder().append(databases).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof MonitoringDatabases)) {
			return false;
		}

		MonitoringDatabases that = (MonitoringDatabases) obj;

		EqualsBuilder builder = new EqualsBuilder() //
				.append(this.databases, that.databases);
		return builder.isEquals();
	}
}
