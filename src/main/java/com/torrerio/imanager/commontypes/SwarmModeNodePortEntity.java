/*
 * Pairs a string id with an int port. Two instances are equal, and hash alike, only when both
 * values match.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SwarmModeNodePortEntity {

	private String id;

	/**
	 * This reads 0 when it was never set.
	 */
	private int port;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public boolean equals(Object o) {
		// The getClass check means a subclass instance never equals a plain instance.
		if (o == null || getClass() != o.getClass()) return false;

		SwarmModeNodePortEntity that = (SwarmModeNodePortEntity) o;

		return new EqualsBuilder()
				.append(id, that.id)
				.append(port, that.port)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(id)
				.append(port)
				.hashCode();
	}
}
