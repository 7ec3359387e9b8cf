/*
 * Mutable result of an app-creation call that holds a success flag, a message, a result id and a
 * task id, and compares by value over all four fields.
 */
package com.torrerio.icloud.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CreateAppResult {
	public boolean isSucceed;
	public String msg = "";
	public String resultId;
	public String taskId;
	
	public CreateAppResult(){}
	public CreateAppResult(boolean value)
	{
		isSucceed = value;
	}
	
	@Override
	public boolean equals(Object obj) {

		if(obj == null) return false;
		// The exact runtime classes must match, so a subclass instance never equals a base
		// instance; every field used here is also fed to hashCode, which keeps the two consistent.
		if(this.getClass() != obj.getClass())	return false;
		CreateAppResult the = (CreateAppResult)obj;
		return new EqualsBuilder()
			.append(isSucceed, the.isSucceed)
			.append(resultId, the.resultId)
			.append(taskId, the.taskId)
			.append(msg, the.msg)
			.isEquals();
	}
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(isSucceed)
			.append(resultId)
			.append(taskId)
			.append(msg)
			.hashCode();
	}
}
