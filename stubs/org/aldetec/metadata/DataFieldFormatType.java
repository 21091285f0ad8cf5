// Stand-in for the ETL engine's DataFieldFormatType: the prefix of an Excel format string.
package org.aldetec.metadata;

public enum DataFieldFormatType {
	EXCEL("excel:");

	private final String prefix;

	DataFieldFormatType(String prefix) {
		this.prefix = prefix;
	}

	public String prependFormatPrefix(String format) {
		return prefix + format;
	}
}
