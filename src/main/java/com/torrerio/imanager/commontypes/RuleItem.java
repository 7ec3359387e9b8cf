/*
 * A named rule item with a value and a list of validations; the list uses the abstract type, so it
 * can hold any subclass, such as the regex one.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class RuleItem {
	private String name;
	private String value;
	private List<RuleAbstractValidation> validation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<RuleAbstractValidation> getValidation() {
		return validation;
	}

	public void setValidation(List<RuleAbstractValidation> validation) {
		this.validation = validation;
	}
}
