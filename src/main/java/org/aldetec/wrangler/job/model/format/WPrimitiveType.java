/*
 * Defines the five primitive types of the wrangler model, each with a lowercase name used for
 * lookups, and converts engine field types to them. fromGraphType maps LONG to INTEGER, rejects
 * engine types that have no wrangler counterpart, and resolves every other type by name.
 */
package org.aldetec.wrangler.job.model.format;

import org.aldetec.wrangler.graph.model.MMetadataFieldType;

public enum WPrimitiveType {
	BOOLEAN("boolean"),
	DATE("date"),
	DECIMAL("decimal"),
	INTEGER("integer"),
	STRING("string");

	
	private final String name;

	private WPrimitiveType(String name) {
		this.name = name;
	}

	
	public String getName() {
		return name;
	}

	
	/**
	 * Matching is exact and case-sensitive; a null or unknown name ends in
	 * IllegalArgumentException.
	 */
	public static WPrimitiveType fromName(String name) {
		for (WPrimitiveType type : values()) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		
		throw new IllegalArgumentException("Unknown wrangler field type: " + name);
	}
	

	public static WPrimitiveType fromGraphType(MMetadataFieldType type) {
		if (type == MMetadataFieldType.LONG) {
			return INTEGER; // any internal metadata type with LONG maps to INTEGER in Wrangler model
		} else if (type == MMetadataFieldType.INTEGER || type == MMetadataFieldType.NUMBER) {
			throw new IllegalArgumentException("Engine type " + type.getName() + " is not supported in Wrangler");
		} else if (type == MMetadataFieldType.AUTODETECT) {
			throw new IllegalArgumentException("Wrong autodetection usage, all types should be detected at this point");
		} else {
			// The remaining engine types resolve only if their name equals one of the five names
			// here, e.g. "string" gives STRING; otherwise fromName throws.
			return fromName(type.getName());
		}
	}

}
