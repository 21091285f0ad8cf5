/*
 * Lists the field types of the wrangler model, each with a lowercase name, and converts them to
 * and from engine DataFieldType, CTL TLType and WPrimitiveType. INTEGER and NUMBER can be read
 * from the engine but cannot be converted back to either engine or CTL types. AUTODETECT maps to
 * the engine's UNKNOWN type, has no CTL type, and is what a missing or null CTL type turns into.
 */
package org.aldetec.wrangler.graph.model;

import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;

public enum MMetadataFieldType {
	
	BOOLEAN("boolean"),
	DATE("date"),
	DECIMAL("decimal"),
	LONG("long"),
	STRING("string"),
	INTEGER("integer"),
	NUMBER("number"), 
	
	VARIANT("variant"),
	AUTODETECT("autodetect");
	

	private final String name;
	
	MMetadataFieldType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * INTEGER and NUMBER reach the default branch and throw.
	 */
	public DataFieldType toEngineType() {
		switch (this) {
		case BOOLEAN:
			return DataFieldType.BOOLEAN;
		case DATE:
			return DataFieldType.DATE;
		case DECIMAL:
			return DataFieldType.DECIMAL;
		case LONG:
			return DataFieldType.LONG;
		case STRING:
			return DataFieldType.STRING;
		case VARIANT:
			return DataFieldType.VARIANT;
		case AUTODETECT:
			return DataFieldType.UNKNOWN;
		default:
			throw new AldetecRuntimeException("Wrangler type " + StringUtils.quote(getName())
					+ " cannot be converted to engine type.");
		}
	}
	
	/**
	 * INTEGER, NUMBER and AUTODETECT reach the default branch and throw.
	 */
	public TLType toCtlType() {
		switch (this) {
		case BOOLEAN:
			return TLTypePrimitive.BOOLEAN;
		case DATE:
			return TLTypePrimitive.DATETIME;
		case DECIMAL:
			return TLTypePrimitive.DECIMAL;
		case LONG:
			return TLTypePrimitive.LONG;
		case STRING:
			return TLTypePrimitive.STRING;
		case VARIANT:
			return TLType.VARIANT;
		default:
			throw new AldetecRuntimeException("Wrangler type " + StringUtils.quote(getName())
					+ " cannot be converted to CTL type.");
		}		
	}

	/**
	 * A linear, case-sensitive search over the names: "long" finds LONG, but "LONG" or null throws
	 * IllegalArgumentException.
	 */
	public static MMetadataFieldType fromName(String name) {
		for (MMetadataFieldType result : values()) {
			if (result.getName().equals(name)) {
				return result;
			}
		}
		throw new IllegalArgumentException("Unknown metadata field type: " + StringUtils.quote(name));
	}
	
	public static MMetadataFieldType fromWranglerType(WPrimitiveType wranglerType) {
		// integer is not supported by Wrangler, use long instead
		if (wranglerType == WPrimitiveType.INTEGER) {
			return LONG;
		} else {
			// Every other wrangler type must share its name string with a constant here, or
			// fromName throws.
			return fromName(wranglerType.getName());
		}
	}
	
	/**
	 * INTEGER and NUMBER pass through unchanged; any engine type not listed here throws.
	 */
	public static MMetadataFieldType fromEngineType(DataFieldType engineType) {
		switch (engineType) {
		case BOOLEAN:
			return BOOLEAN;
		case DATE:
			return DATE;
		case DECIMAL:
			return DECIMAL;
		case LONG:
			return LONG;
		case STRING:
			return STRING;
		case INTEGER:
			return INTEGER;
		case NUMBER:
			return NUMBER;
		case VARIANT:
			return VARIANT;
		default:
			throw new IllegalArgumentException("Engine type " + StringUtils.quote(engineType.getName())
					+ " is not supported in Wrangler");
		}
	}
	
	/**
	 * Doubles become DECIMAL and integers become LONG, which matches the types toCtlType can
	 * produce.
	 */
	public static MMetadataFieldType fromCTLType(TLType ctlType) {
		if (ctlType != null && !ctlType.isNull()) {
			if (ctlType.isBoolean()) {			
				return BOOLEAN;
			} else if (ctlType.isDate()) {
				return DATE;
			} else if (ctlType.isDouble() || ctlType.isDecimal()) {
				return DECIMAL;
			} else if (ctlType.isInteger() || ctlType.isLong()) {
				return LONG;
			} else if (ctlType.isString()) {
				return STRING;
			} else {
				throw new IllegalArgumentException("Unsupported CTL type " + StringUtils.quote(ctlType.name()));
			}
		} else {
			return AUTODETECT;
		}
	}
}
