/*
 * Tests how SourceAnalyzer guesses a field type, format and locale from single text values,
 * optionally against an explicit pattern, and how RelevancyTypeGuess merges per-column guesses
 * into one type. Expected values are fixed in the assertions, so a change to the detection rules
 * shows up here as a failing case.
 */
package org.aldetec.wrangler.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.aldetec.metadata.DataFieldType;
import org.junit.jupiter.api.Test;

class SourceAnalyzerTest {

	/**
	 * An empty anonymous subclass overrides nothing, so every guess comes from SourceAnalyzer
	 * itself.
	 */
	private final SourceAnalyzer analyzer = new SourceAnalyzer() {
	};

	/**
	 * The value doubles as the assertion message so a failure names its input; null means the
	 * property is expected to be absent.
	 */
	private void assertGuess(String value, DataFieldType type, String format, String locale) {
		FieldTypeDescriptor desc = analyzer.guessFieldTypeByValue(value);
		assertEquals(type, desc.getFieldType(), value);
		assertEquals(format, desc.getProperties().get("format"), value);
		assertEquals(locale, desc.getProperties().get("locale"), value);
	}

	@Test
	void valueTypesAndFormats() {
		assertTrue(analyzer.guessFieldTypeByValue(" ").isNull());
		assertGuess("TRUE", DataFieldType.BOOLEAN, null, null);
		assertGuess("30", DataFieldType.INTEGER, "#", "en.US");
		assertGuess("1,234", DataFieldType.INTEGER, "#,##0", "en.US");
		assertGuess("12345678901", DataFieldType.LONG, "#", "en.US");
		assertGuess("1,234.5", DataFieldType.DECIMAL, "#,##0.###############", "en.US");
		// A comma before a short fraction is expected to read as a decimal separator, switching
		// the locale to de.DE.
		assertGuess("3,5", DataFieldType.DECIMAL, "0.###############", "de.DE");
		// A leading zero, or a missing integer digit in the next case, keeps the value a STRING.
		assertGuess("007", DataFieldType.STRING, null, null);
		assertGuess(".5", DataFieldType.STRING, null, null);
		assertGuess("2024-01-15 08:30:00", DataFieldType.DATE, "yyyy-MM-dd HH:mm:ss", "en.US");
		assertGuess("1/15/2024", DataFieldType.DATE, "M/d/yyyy", "en.US");
		// An impossible calendar date falls back to STRING instead of DATE.
		assertGuess("2024-02-30", DataFieldType.STRING, null, null);
		FieldTypeDescriptor decimal = analyzer.guessFieldTypeByValue("-12.50");
		assertEquals("2", decimal.getProperties().get("length"));
		assertEquals("2", decimal.getProperties().get("scale"));
	}

	@Test
	void explicitFormats() {
		FieldTypeDescriptor number = analyzer.guessNumericFieldTypeByValue("1,234,567.50", "#,##0.00");
		assertEquals(DataFieldType.DECIMAL, number.getFieldType());
		assertEquals("#,##0.00", number.getProperties().get("format"));
		// A malformed pattern yields null rather than an exception.
		assertNull(analyzer.guessNumericFieldTypeByValue("12.5", "0.00.0"));
		assertEquals("M/d/yy", analyzer.getDateFieldTypeByValue("1/15/24", "M/d/yy").getProperties().get("format"));
		assertNull(analyzer.getDateFieldTypeByValue("1/15/24", "MM/dd/yyyy"));
	}

	@Test
	void relevancyTakesTheCommonSuperTypeOfAllValues() {
		FieldTypeDescriptor header = analyzer.guessFieldTypeByValue("amount");
		header.setHeader(true);
		List<FieldTypeDescriptor> numbers = Arrays.asList(header, analyzer.guessFieldTypeByValue("12345"),
				analyzer.guessFieldTypeByValue("1.5"), analyzer.guessFieldTypeByValue(""));
		List<FieldTypeDescriptor> mixed = Arrays.asList(analyzer.guessFieldTypeByValue("true"), analyzer.guessFieldTypeByValue("1"));
		// The result list follows column keys 0 and 1.
		List<FieldTypeDescriptor> result = new RelevancyTypeGuess().guessFieldTypes(Map.of(0, numbers, 1, mixed), true);
		assertEquals(DataFieldType.DECIMAL, result.get(0).getFieldType());
		// Length 5 comes from the five digits of 12345 and scale 1 from 1.5.
		assertEquals("5", result.get(0).getProperties().get("length"));
		assertEquals("1", result.get(0).getProperties().get("scale"));
		// BOOLEAN and INTEGER share no type but STRING.
		assertEquals(DataFieldType.STRING, result.get(1).getFieldType());
	}
}
