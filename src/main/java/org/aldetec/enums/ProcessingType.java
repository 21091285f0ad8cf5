/*
 * Lists processing types with lowercase identifiers and looks one up by identifier.
 */
package org.aldetec.enums;

public enum ProcessingType {

	SOURCE("source"),
	DISCRETE("discrete"),
	STREAM("stream");
	
	private String id;
	
	private ProcessingType(String id) {
		this.id = id;
	}
	
	/**
	 * Compares against the identifier ignoring case, e.g. "Stream" gives STREAM; null or an
	 * unknown id gives defaultValue.
	 */
	public static ProcessingType fromString(String id, ProcessingType defaultValue) {
		if (id == null) {
			return defaultValue;
		} else {
			for (ProcessingType item: ProcessingType.values()) {
				if (id.equalsIgnoreCase(item.id)) {
					return item;
				}
			}
			
			return defaultValue;
		}
	}
	
	public String getId() {
		return id;
	}

}
