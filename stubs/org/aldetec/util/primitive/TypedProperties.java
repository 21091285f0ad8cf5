// Stand-in for the ETL engine's TypedProperties: Properties with a typed getter.
package org.aldetec.util.primitive;

import java.util.Properties;

public class TypedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/** @return the property parsed as an integer, null when absent */
	public Integer getIntProperty(String key) {
		String value = getProperty(key);
		return value == null ? null : Integer.valueOf(value.trim());
	}
}
