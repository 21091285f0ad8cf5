/*
 * Kinds of source or target, each carrying a fixed string name returned by getValue.
 */
package org.aldetec.wrangler.job.persistence;

public enum SourceTargetType {
	FILE("file"), DATA_CONNECTOR("dataConnector"); //Data Connector is generic term
	
	private String value;
	
	private SourceTargetType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
