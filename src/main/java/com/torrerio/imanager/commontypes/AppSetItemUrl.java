/*
 * One reachable address of an application-set item with its container port, compared by value.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppSetItemUrl {

	public String address;

	public String containerPort;

	public boolean equals(Object obj) {
		// Requires an exact class match and equal strings in both fields; two null addresses count
		// as equal.
		if(obj != null && this.getClass() == obj.getClass()) {
			AppSetItemUrl newObj = (AppSetItemUrl)obj;
			return new EqualsBuilder()
					.append(this.address, newObj.address)
					.append(this.containerPort, newObj.containerPort)
					.isEquals();
		} else {
			return false;
		}
	}

	public int hashCode() {
		return new HashCodeBuilder()
				.append(this.address)
				.append(this.containerPort)
				.hashCode();
	}
}
