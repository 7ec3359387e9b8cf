/*
 * Mutable holder for one network interface's name and its address strings, printed by reflection
 * in short-prefix style.
 */
package com.torrerio.imanager.configuration.commontypes;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class KeepAlivedInterfaceOption {

	public String name;

	/**
	 * Starts empty so addresses can be appended directly.
	 */
	public List<String> inets = new LinkedList<>();

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

}
