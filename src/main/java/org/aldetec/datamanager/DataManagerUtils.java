/*
 * Converts typed column values to and from their persisted string form, and fixes the scale of
 * decimals, using DataFieldType to pick the conversion. valueToString and stringToValue are
 * inverses for the five supported types. DataSetRecord applies normalizeDecimal whenever a value
 * is stored.
 */
package org.aldetec.datamanager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.aldetec.metadata.DataFieldType;

public class DataManagerUtils {
	public static final String ID_FIELD_NAME = "_id";
	public static final String MESSAGES_FIELD_NAME = "_messages";
	
	/**
	 * Every BigDecimal passed to normalizeDecimal is set to this scale.
	 */
	public static final int DECIMAL_SCALE = 10;
	
	private static final DateTimeFormatter INSTANT_FORMATTER = DateTimeFormatter.ISO_INSTANT;
	
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	public static String valueToString(final Serializable value, final DataFieldType columnType) {
		if (value == null) {
			return null;
		}
		
		// The value must already be of the Java class for columnType or the cast fails; a null
		// columnType throws at the switch, and a type without a case reaches the exception below.
		switch (columnType) {
			case BOOLEAN:
			case LONG:
			case STRING:
				return value.toString();
			case DATE:
				final Instant instant = (Instant) value;
				return INSTANT_FORMATTER.format(instant);
			case DECIMAL:
				final BigDecimal decimal = (BigDecimal) value;
				// toPlainString avoids exponent notation, so a normalized 1.5 is written as
				// "1.5000000000".
				return decimal.toPlainString();
		}
		
		throw new IllegalArgumentException("unknown type: " + columnType.name());
	}
	
	public static Serializable stringToValue(final String persistedValue, final DataFieldType columnType) {
		if (persistedValue == null) {
			return null;
		}
		
		switch (columnType) {
			case BOOLEAN: return Boolean.valueOf(persistedValue);
			case LONG: return Long.valueOf(persistedValue);
			case STRING: return persistedValue;
			// Only the ISO_INSTANT form written by valueToString parses; other text throws a
			// DateTimeParseException.
			case DATE: return INSTANT_FORMATTER.parse(persistedValue, Instant::from);
			case DECIMAL: return new BigDecimal(persistedValue);
		}
		
		throw new IllegalArgumentException("unknown type: " + columnType.name());
	}
	
	public static Serializable normalizeDecimal(final Serializable value) {
		if (value instanceof BigDecimal) {
			// HALF_EVEN rounds ties to the even digit; 1.5 and 1.50 both become 1.5000000000, so
			// decimals differing only in trailing zeros become equal under equals.
			return ((BigDecimal) value).setScale(DataManagerUtils.DECIMAL_SCALE, RoundingMode.HALF_EVEN);
		}
		
		return value;
	}
	
}
