/*
 * Holds one data set row as an ordered map from column name to a value of one of five allowed
 * classes, with decimals normalized on write.
 */
package org.aldetec.datamanager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class DataSetRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public enum Status {
		NEW,
		EDITED,
		APPROVED,
		COMMITTED
	}
	
	public static final List<Class<?>> ALLOWED_TYPES = Collections.unmodifiableList(
			List.of(String.class, Long.class, BigDecimal.class, Instant.class, Boolean.class));
	
	/**
	 * LinkedHashMap keeps columns in the order they were first set.
	 */
	private LinkedHashMap<String, Serializable> columns = new LinkedHashMap<>(); 
	
	public Serializable getColumnValue(final String columnName) {
		// Checks the key rather than the value, so a column explicitly set to null returns null
		// while an unknown column throws.
		if (!columns.containsKey(columnName)) {
			throw new IllegalArgumentException("Column " + columnName + " is not present in record");
		}
		return columns.get(columnName);
	}
	
	public void setColumnValue(final String columnName, Serializable value) {
		// Matches the exact runtime class, so a subclass of an allowed type is rejected; null is
		// always accepted.
		if (value != null && !ALLOWED_TYPES.contains(value.getClass())) {
			throw new IllegalArgumentException("Type " + value.getClass().getName() + " is not allowed as value of column");
		}
		
		value = DataManagerUtils.normalizeDecimal(value);
		columns.put(columnName, value);
	}
	
}
