/*
 * Key of the format table, pairing a column name with its primitive type. Keys order by name first
 * and then by the type's enum order, and equals and hashCode use the same two fields. Because of
 * this, sorted and hashed collections agree on which keys are duplicates.
 */
package org.aldetec.wrangler.job.model.format;

import java.util.Comparator;
import java.util.Objects;

/**
 * Key of the format table: column name and column type.
 *
 */
public class ColumnIdentification implements Comparable<ColumnIdentification> {

	/**
	 * The enum type compares by declaration order, so "age" INTEGER sorts before "age" DATE only
	 * if INTEGER is declared first.
	 */
	private static final Comparator<ColumnIdentification> ORDER = Comparator
			.comparing(ColumnIdentification::getColumnName)
			.thenComparing(ColumnIdentification::getColumnType);

	private final String columnName;
	private final WPrimitiveType columnType;

	public ColumnIdentification(String columnName, WPrimitiveType columnType) {
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public WPrimitiveType getColumnType() {
		return columnType;
	}

	@Override
	public int compareTo(ColumnIdentification other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnIdentification)) {
			return false;
		}
		ColumnIdentification other = (ColumnIdentification) obj;
		// The enum type is compared by identity, which is exact for enum constants.
		return columnName.equals(other.columnName) && columnType == other.columnType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(columnName, columnType);
	}
}
