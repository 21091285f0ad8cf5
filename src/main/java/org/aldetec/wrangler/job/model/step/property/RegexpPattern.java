/*
 * Wraps a non-empty regular-expression string, which is stored and written back unchanged.
 */
package org.aldetec.wrangler.job.model.step.property;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.aldetec.util.string.StringUtils;

public class RegexpPattern {

	private String pattern;
	
	private RegexpPattern(String pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * Compiles the pattern on each call only to check its syntax, so a bad pattern shows up here
	 * as PatternSyntaxException and not at deserialize; the compiled Pattern is discarded.
	 */
	public String getPattern() throws PatternSyntaxException {
		Pattern.compile(pattern);
		return pattern;
	}
	
	public static RegexpPattern deserialize(String propertyValue) {
		if (StringUtils.isEmpty(propertyValue)) {
			throw new IllegalArgumentException("Empty pattern value");
		}
		return new RegexpPattern(propertyValue);
	}
	
	public static String serialize(RegexpPattern property) {
		return property.pattern;
	}

}
