/*
 * Validation whose pattern is its regex, so getPattern and getRegex return the same field.
 */
package com.torrerio.imanager.commontypes;

public class RuleRegexValidation extends RuleAbstractValidation {
	private String regex;

	@Override
	public String getPattern() {
		return regex;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
}
