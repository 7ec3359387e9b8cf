/*
 * Identifies a group member by id and type, with value equality so that members can be
 * deduplicated in sets or used as map keys.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class GroupMemberEntity {
	public long id;
	public GroupMemberType type;

	public GroupMemberEntity() {
	}

	/**
	 * Equal only to an instance of exactly this class, so subclasses never match, with the same id
	 * and type; two null types count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		GroupMemberEntity other = (GroupMemberEntity) obj;
		return new EqualsBuilder().append(id, other.id).append(type, other.type).isEquals();
	}

	/**
	 * Built from the same two fields as equals, so equal members always hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(id).append(type).hashCode();
	}
}
