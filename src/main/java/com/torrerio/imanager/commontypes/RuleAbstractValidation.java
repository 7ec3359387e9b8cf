/*
 * Base for rule item validations: a subclass supplies the pattern, while this class carries a
 * configure flag, a pattern key, format parameters and a message.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;
import java.util.Locale;

public abstract class RuleAbstractValidation {
	/**
	 * Starts true, so a validation counts as configured unless it is switched off.
	 */
	private boolean configure = true;
	private String patternKey;
	private List<String> formatPatternParams;
	private String message;

	public abstract String getPattern();

	/**
	 * Returns the pattern unchanged when it is null or params is null or empty; otherwise it fills
	 * the pattern with String.format in the English locale, so "^.{%s,%s}$" with ["1","8"] gives
	 * "^.{1,8}$". A pattern that does not fit the params throws an IllegalFormatException.
	 */
	public String getFormatPattern(String pattern, List<String> params) {
		if (pattern == null || params == null || params.isEmpty()) {
			return pattern;
		}
		return String.format(Locale.ENGLISH, pattern, params.toArray());
	}

	public boolean isConfigure() {
		return configure;
	}

	public void setConfigure(boolean configure) {
		this.configure = configure;
	}

	public String getPatternKey() {
		return patternKey;
	}

	public void setPatternKey(String patternKey) {
		this.patternKey = patternKey;
	}

	public List<String> getFormatPatternParams() {
		return formatPatternParams;
	}

	public void setFormatPatternParams(List<String> formatPatternParams) {
		this.formatPatternParams = formatPatternParams;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
