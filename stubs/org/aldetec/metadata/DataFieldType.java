// Stand-in for the ETL engine's DataFieldType: the field types the project uses, with their names.
package org.aldetec.metadata;

public enum DataFieldType {
	STRING("string"), DATE("date"), NUMBER("number"), INTEGER("integer"), LONG("long"), DECIMAL("decimal"),
	BOOLEAN("boolean"), BYTE("byte"), VARIANT("variant"), UNKNOWN("unknown");

	private final String name;

	DataFieldType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** @return true if the other type is this type (a binary field is a subtype of BYTE) */
	public boolean isSubtype(DataFieldType other) {
		return this == other;
	}

	public static DataFieldType fromName(String name) {
		for (DataFieldType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown field type " + name);
	}
}
