/*
 * Mutable application record with public fields; equals and hashCode both use all nine fields, so
 * hashed lookups stay consistent while those fields are unchanged.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ApplicationInfo {
	public long id;
	public String name;
	public String address;
	public String type;
	public String owner;
	public boolean isMonitored;
	public boolean hasAgent;
	/** ObjectStatus values of the application */
	public List<String> status;
	public List<AppDBInfo> dbs;

	public ApplicationInfo() {
	}

	@Override
	public boolean equals(Object obj) {
		// The getClass comparison means a subclass instance is never equal to a plain
		// ApplicationInfo, even with equal fields; null yields false.
		if (obj != null && this.getClass() == obj.getClass()) {
			ApplicationInfo newObj = (ApplicationInfo) obj;
			// List.equals compares status and dbs item by item, so the same items in another order
			// are unequal.
			return new EqualsBuilder().append(this.id, newObj.id)
					.append(this.name, newObj.name)
					.append(this.address, newObj.address)
					.append(this.type, newObj.type)
					.append(this.owner, newObj.owner)
					.append(this.isMonitored, newObj.isMonitored)
					.append(this.hasAgent, newObj.hasAgent)
					.append(this.status, newObj.status)
					.append(this.dbs, newObj.dbs)
					.isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Appends the same fields in the same order as equals, keeping equal objects at equal hash
		// codes.
		return new HashCodeBuilder()
				.append(this.id)
				.append(this.name)
				.append(this.address)
				.append(this.type)
				.append(this.owner)
				.append(this.isMonitored)
				.append(this.hasAgent)
				.append(this.status)
				.append(this.dbs)
				.hashCode();
	}
}
