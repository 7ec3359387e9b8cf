/*
 * Links a user id to a department id; two links are equal when both ids match.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserDepartmentInfo {

	public int userId;

	public int departmentId;

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(userId).append(departmentId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof rejects null and, unlike a getClass check, accepts subclass instances.
		if(!(obj instanceof UserDepartmentInfo)) return false;
		UserDepartmentInfo info = (UserDepartmentInfo)obj;
		return new EqualsBuilder()
				.append(userId,info.userId)
				.append(departmentId,info.departmentId)
				.isEquals();
	}
}
