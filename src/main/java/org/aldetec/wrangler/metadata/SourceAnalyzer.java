/*
 * Classifies one text value, trying in turn empty, boolean, number, date and finally plain string.
 * Numbers go through a NumberParser set up with US and German locales, or through an explicit
 * DecimalFormat pattern. Dates must match a fixed list of SimpleDateFormat patterns, or a given
 * one, exactly. Numeric and date descriptors carry the format and locale; numbers also carry
 * length and scale, which the column type guesses later count.
 */
package org.aldetec.wrangler.metadata;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.aldetec.metadata.DataFieldType;
import org.aldetec.wrangler.FormattingUtils;
import org.aldetec.wrangler.metadata.FieldTypeGuessFactory.GuessType;

/**
 * Common base of the source analyzers: guesses the type of a single value.
 */
public abstract class SourceAnalyzer {

	/**
	 * Explicit number and date patterns are always applied with US symbols.
	 */
	private static final Locale FORMAT_LOCALE = Locale.US;

	/**
	 * Tried in list order and the first exact match wins; "1/2/2024" fails "MM/dd/yyyy", because
	 * formatting gives "01/02/2024", and then matches "M/d/yyyy".
	 */
	private static final List<String> DATE_FORMATS = Arrays.asList(
			"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
			"dd.MM.yyyy", "d.M.yyyy", "dd.MM.yyyy HH:mm:ss",
			"MM/dd/yyyy", "M/d/yyyy", "MM/dd/yyyy HH:mm:ss", "yyyy/MM/dd");

	/**
	 * Defaults to MAJORITY; subclasses may replace it.
	 */
	protected FieldTypeGuessFactory.GuessType fieldGuessType = GuessType.MAJORITY;

	private final NumberParser numberParser = new NumberParser();

	protected SourceAnalyzer() {
		// LinkedHashSet keeps the insertion order, US before Germany.
		numberParser.init(new LinkedHashSet<>(Arrays.asList(FORMAT_LOCALE, Locale.GERMANY)));
	}

	/**
	 * @return descriptor of the most specific type of the value; an empty value gives a null STRING descriptor
	 */
	protected FieldTypeDescriptor guessFieldTypeByValue(String value) {
		// Whitespace-only values also count as null; the third argument marks the descriptor as
		// null.
		if (value == null || value.trim().isEmpty()) {
			return new FieldTypeDescriptor(DataFieldType.STRING, null, true);
		}
		// Case-insensitive but untrimmed, so " true" is not a boolean.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return new FieldTypeDescriptor(DataFieldType.BOOLEAN, null);
		}
		// Numbers are tried before dates, so a value that parses as a number is never checked
		// against the date patterns.
		FieldTypeDescriptor result = guessNumericFieldTypeByValue(value, null);
		if (result == null) {
			result = getDateFieldTypeByValue(value, null);
		}
		return result != null ? result : new FieldTypeDescriptor(DataFieldType.STRING, null);
	}

	/**
	 * @param format DecimalFormat pattern (en_US symbols); null to try the default formats and locales
	 * @return INTEGER, LONG or DECIMAL descriptor, null if the value is not a number
	 */
	protected FieldTypeDescriptor guessNumericFieldTypeByValue(String value, String format) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		NumberParser.NumberProperties number;
		if (format == null || format.isEmpty()) {
			number = numberParser.parseNumber(value);
		} else {
			DecimalFormat decimalFormat;
			// An invalid pattern yields "not a number" instead of an exception.
			try {
				decimalFormat = new DecimalFormat(format, new DecimalFormatSymbols(FORMAT_LOCALE));
			} catch (IllegalArgumentException e) {
				return null;
			}
			// Only patterns with a decimal point parse to BigDecimal, keeping all decimal digits;
			// integer patterns use the default DecimalFormat result.
			decimalFormat.setParseBigDecimal(format.contains("."));
			number = numberParser.parseNumber(value, decimalFormat);
			if (number != null) {
				// The explicit pattern and US locale are recorded, as they were used for this
				// parse.
				number.setFormat(format);
				number.setLocale(FORMAT_LOCALE);
			}
		}
		if (number == null) {
			return null;
		}
		// The INTEGER test runs first, so a value fitting both INTEGER and LONG is reported as
		// INTEGER.
		DataFieldType type = number.isInteger() ? DataFieldType.INTEGER : number.isLong() ? DataFieldType.LONG : DataFieldType.DECIMAL;
		Map<String, String> properties = new HashMap<>();
		properties.put(FieldTypeDescriptor.FORMAT, number.getFormat());
		properties.put(FieldTypeDescriptor.LOCALE, FormattingUtils.toEngineLocale(number.getLocale()));
		properties.put("length", number.getLengthValue());
		properties.put("scale", number.getScaleValue());
		return new FieldTypeDescriptor(type, properties);
	}

	/**
	 * @param format SimpleDateFormat pattern; null to try the default date formats
	 * @return DATE descriptor, null if the whole value does not round-trip through the format
	 */
	protected FieldTypeDescriptor getDateFieldTypeByValue(String value, String format) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (format == null || format.isEmpty()) {
			// Recursion with each non-empty default pattern, so it goes one level deep only.
			for (String dateFormat : DATE_FORMATS) {
				FieldTypeDescriptor result = getDateFieldTypeByValue(value, dateFormat);
				if (result != null) {
					return result;
				}
			}
			return null;
		}
		SimpleDateFormat dateFormat;
		try {
			dateFormat = new SimpleDateFormat(format, FORMAT_LOCALE);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// Non-lenient parsing rejects impossible dates such as "2020-02-30" instead of rolling
		// them over.
		dateFormat.setLenient(false);
		// Parsing and formatting in UTC avoids local daylight-saving gaps, where a wall-clock time
		// does not exist and would not format back unchanged.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(value, position);
		// Requires the whole text to be consumed ("2024-01-15 10:00" under "yyyy-MM-dd" stops
		// early) and formatting to give back the same text, which rejects unpadded forms like
		// "1/2/2024" under "MM/dd/yyyy".
		if (date == null || position.getIndex() != value.length() || !dateFormat.format(date).equals(value)) {
			return null;
		}
		Map<String, String> properties = new HashMap<>();
		properties.put(FieldTypeDescriptor.FORMAT, format);
		properties.put(FieldTypeDescriptor.LOCALE, FormattingUtils.toEngineLocale(FORMAT_LOCALE));
		return new FieldTypeDescriptor(DataFieldType.DATE, properties);
	}

}
