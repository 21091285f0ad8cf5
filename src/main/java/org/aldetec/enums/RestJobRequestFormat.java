/*
 * Lists request body formats and resolves one from its exact constant name.
 */
package org.aldetec.enums;

public enum RestJobRequestFormat {
	JSON,
	BINARY,
	STRING;
	
	/**
	 * Case-sensitive, so "json" returns null, as does null input.
	 */
	public static RestJobRequestFormat fromString(String format) {
		if (format != null) {
			for (RestJobRequestFormat value : RestJobRequestFormat.values()) {
				if (value.name().equals(format)) {
					return value;
				}
			}
		}
		return null;
	}
}
