/*
 * Lists response formats and resolves one from its exact constant name, case-sensitively.
 */
package org.aldetec.enums;

public enum RestJobResponseFormat {
	
	JSON,
	XML,
	CSV,
	CUSTOM,
	FILE;
	
	/**
	 * Returns null for null or unmatched input, e.g. "csv" instead of "CSV".
	 */
	public static RestJobResponseFormat fromString(String format) {
		if (format != null) {
			for (RestJobResponseFormat value : RestJobResponseFormat.values()) {
				if (value.name().equals(format)) {
					return value;
				}
			}
		}
		return null;
	}

}
