// Stand-in for the engine's primitive CTL types (boolean, date, decimal, long, integer, number, string, null)
// and the mapping from engine field types (fromCloverType).
package org.aldetec.ctl.data;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;

public class TLTypePrimitive extends TLType {

	public static final TLTypePrimitive BOOLEAN = new TLTypePrimitive("boolean");
	public static final TLTypePrimitive DATETIME = new TLTypePrimitive("date");
	public static final TLTypePrimitive DECIMAL = new TLTypePrimitive("decimal");
	public static final TLTypePrimitive LONG = new TLTypePrimitive("long");
	public static final TLTypePrimitive INTEGER = new TLTypePrimitive("integer");
	public static final TLTypePrimitive DOUBLE = new TLTypePrimitive("number");
	public static final TLTypePrimitive STRING = new TLTypePrimitive("string");
	public static final TLTypePrimitive NULL = new TLTypePrimitive("null");

	private TLTypePrimitive(String name) {
		super(name);
	}

	/** The CTL type of a field: its data type, inside a list or a string-keyed map for container fields. */
	public static TLType fromCloverType(DataFieldMetadata field) {
		TLType type = fromDataType(field.getDataType());
		if (field.getContainerType() == DataFieldContainerType.LIST) {
			return createList(type);
		}
		return field.getContainerType() == DataFieldContainerType.MAP ? createMap(STRING, type) : type;
	}

	private static TLType fromDataType(DataFieldType dataType) {
		switch (dataType) {
		case BOOLEAN:
			return BOOLEAN;
		case DATE:
			return DATETIME;
		case DECIMAL:
			return DECIMAL;
		case LONG:
			return LONG;
		case STRING:
			return STRING;
		case INTEGER:
			return INTEGER;
		case NUMBER:
			return DOUBLE;
		default:
			return VARIANT;
		}
	}

	@Override
	public boolean isNull() {
		return this == NULL;
	}

	@Override
	public boolean isBoolean() {
		return this == BOOLEAN;
	}

	@Override
	public boolean isDate() {
		return this == DATETIME;
	}

	@Override
	public boolean isDouble() {
		return this == DOUBLE;
	}

	@Override
	public boolean isDecimal() {
		return this == DECIMAL;
	}

	@Override
	public boolean isInteger() {
		return this == INTEGER;
	}

	@Override
	public boolean isLong() {
		return this == LONG;
	}

	@Override
	public boolean isString() {
		return this == STRING;
	}
}
