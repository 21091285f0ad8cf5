// Stand-in for the engine's CTL type class: primitive, list, map, record and exception types as used by the
// Wrangler CTL generator, the front-end (parser, ASTBuilder, TypeChecker, ASTPrinter) and MMetadataFieldType.
package org.aldetec.ctl.data;

import java.util.Objects;

import org.aldetec.metadata.DataRecordMetadata;

public class TLType {

	public static final TLType VARIANT = new TLType("variant");
	public static final TLType VOID = new TLType("void");
	public static final TLType RECORD = new TLType("record");
	public static final TLType CTL_EXCEPTION_RECORD = new TLType("CTLException");
	/** Type of a date-unit word (day, month, ...). */
	public static final TLType UNIT = new TLType("unit");

	private final String name;
	private final TLType key;
	private final TLType element;
	private final DataRecordMetadata metadata;

	TLType(String name) {
		this(name, null, null, null);
	}

	private TLType(String name, TLType key, TLType element, DataRecordMetadata metadata) {
		this.name = name;
		this.key = key;
		this.element = element;
		this.metadata = metadata;
	}

	public static TLType createList(TLType elem) {
		return new TLType("list", null, elem, null);
	}

	public static TLType createMap(TLType key, TLType value) {
		return new TLType("map", key, value, null);
	}

	public static TLType forRecord(DataRecordMetadata metadata) {
		return new TLType("record", null, null, metadata);
	}

	/** CTL spelling of the type: keyword, {@code string[]}, {@code map[string, integer]} or the record metadata name. */
	public String name() {
		if (isList()) {
			return name(element) + "[]";
		} else if (isMap()) {
			return "map[" + name(key) + ", " + name(element) + "]";
		} else if (isRecord() && metadata != null) {
			return metadata.getName();
		}
		return name;
	}

	private static String name(TLType type) {
		return type != null ? type.name() : VARIANT.name;
	}

	public TLType getElementType() {
		return element;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public boolean isNull() {
		return false;
	}

	public boolean isBoolean() {
		return false;
	}

	public boolean isDate() {
		return false;
	}

	public boolean isDouble() {
		return false;
	}

	public boolean isDecimal() {
		return false;
	}

	public boolean isInteger() {
		return false;
	}

	public boolean isLong() {
		return false;
	}

	public boolean isString() {
		return false;
	}

	public boolean isNumeric() {
		return isInteger() || isLong() || isDouble() || isDecimal();
	}

	public boolean isList() {
		return "list".equals(name);
	}

	public boolean isMap() {
		return "map".equals(name);
	}

	public boolean isRecord() {
		return "record".equals(name);
	}

	public boolean isVariant() {
		return this == VARIANT;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TLType) || o instanceof TLTypePrimitive || this instanceof TLTypePrimitive) {
			return false;
		}
		TLType t = (TLType) o;
		return name.equals(t.name) && Objects.equals(key, t.key) && Objects.equals(element, t.element)
				&& (metadata == null || t.metadata == null || Objects.equals(metadata.getName(), t.metadata.getName()));
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, key, element);
	}

	@Override
	public String toString() {
		return name();
	}
}
