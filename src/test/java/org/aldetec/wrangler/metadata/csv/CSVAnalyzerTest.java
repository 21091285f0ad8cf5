/*
 * Checks the two steps of CSV detection. autodetectMetadataForNewSource guesses charset,
 * delimiters, quote character and header from raw bytes. autodetectMetadataForGraph, given those
 * guesses back as constructor settings, builds field names, types, formats and locales. Every case
 * feeds in-memory bytes through the helpers below, so no files are read. The cases cover header
 * rules, quoting, tab and CRLF input, decimal comma, a last line without a break, majority typing
 * with a tolerance, byte order marks and a single-byte charset.
 */
package org.aldetec.wrangler.metadata.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.junit.jupiter.api.Test;

class CSVAnalyzerTest {

	/**
	 * Five text headers sit over two rows whose values read as integer, decimal, ISO date and
	 * boolean; every line, the last one too, ends in a line feed.
	 */
	private static final String PEOPLE = "name,age,price,born,active\n"
			+ "Alice,30,12.50,2024-01-15,true\n"
			+ "Bob,41,7.25,2023-12-31,false\n";

	/**
	 * Every constructor setting is null, so charset, delimiters, header and quoting are all left
	 * to detection.
	 */
	private static CSVDetectedMetadata detect(byte[] data) {
		return new CSVAnalyzer(null, null, null, null, null, null).autodetectMetadataForNewSource(new ByteArrayInputStream(data));
	}

	/**
	 * Encodes as UTF-8, so cases that need another charset or a byte order mark call the byte[]
	 * overload instead.
	 */
	private static CSVDetectedMetadata detect(String data) {
		return detect(data.getBytes(StandardCharsets.UTF_8));
	}

	/** The second step as WCSVSource makes it, with the settings of the first step. */
	private static DataRecordMetadata graphMetadata(String data) {
		// The second step gets a fresh stream instead of the one detection read, and quoting is
		// switched on exactly when detection found a quote character.
		CSVDetectedMetadata detected = detect(data);
		return new CSVAnalyzer(detected.getCharset(), null, detected.getFieldDelimiter(), detected.isHeaderAvailable(),
				detected.getQuoteChar(), detected.getQuoteChar() != null)
				.autodetectMetadataForGraph(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static String[] names(DataRecordMetadata metadata) {
		return Arrays.stream(metadata.getFields()).map(DataFieldMetadata::getName).toArray(String[]::new);
	}

	private static DataFieldType[] types(DataRecordMetadata metadata) {
		return Arrays.stream(metadata.getFields()).map(DataFieldMetadata::getDataType).toArray(DataFieldType[]::new);
	}

	@Test
	void newSourceGuessesEncodingDelimitersAndHeader() {
		CSVDetectedMetadata detected = detect(PEOPLE);
		assertTrue(detected.isHeaderAvailable());
		assertEquals("\n", detected.getRecordDelimiter());
		assertEquals(',', detected.getFieldDelimiter());
		assertNull(detected.getQuoteChar());
		assertEquals("UTF-8", detected.getCharset());
	}

	@Test
	void graphMetadataHasTypesAndFormats() {
		DataRecordMetadata metadata = graphMetadata(PEOPLE);
		assertEquals("CSVMetadata", metadata.getName());
		assertEquals(",", metadata.getFieldDelimiter());
		assertEquals(1, metadata.getSkipSourceRows());
		assertTrue(metadata.getEofAsDelimiter());
		assertArrayEquals(new String[] { "name", "age", "price", "born", "active" }, names(metadata));
		assertArrayEquals(new DataFieldType[] { DataFieldType.STRING, DataFieldType.INTEGER, DataFieldType.DECIMAL,
				DataFieldType.DATE, DataFieldType.BOOLEAN }, types(metadata));
		DataFieldMetadata age = metadata.getField("age");
		assertEquals("#", age.getFormatStr());
		assertEquals("en.US", age.getLocaleStrFieldOnly());
		DataFieldMetadata price = metadata.getField("price");
		// Length 4 and scale 2 match 12.50, the longer of the two prices, with four digits of
		// which two follow the point.
		assertEquals("0.###############", price.getFormatStr());
		assertEquals("4", price.getFieldProperties().getProperty("length"));
		assertEquals("2", price.getFieldProperties().getProperty("scale"));
		assertEquals("yyyy-MM-dd", metadata.getField("born").getFormatStr());
	}

	@Test
	void quotedValuesMayHoldTheDelimiter() {
		// Notes hold ';' and Oslo's note holds a doubled quote, so a plain split on ';' would give
		// 4, 5 and 3 columns instead of 3.
		String data = "city;note;count\n\"Paris\";\"a;b\";3\n\"Rome\";\"x;y;z\";4\n\"Oslo\";\"say \"\"hi\"\"\";5\n";
		CSVDetectedMetadata detected = detect(data);
		assertEquals(';', detected.getFieldDelimiter());
		assertEquals('"', detected.getQuoteChar());
		DataRecordMetadata metadata = graphMetadata(data);
		assertArrayEquals(new String[] { "city", "note", "count" }, names(metadata));
		assertEquals(DataFieldType.INTEGER, metadata.getField("count").getDataType());
		// This holds because graphMetadata passes quoteChar != null as the quoted-strings flag.
		assertTrue(metadata.isQuotedStrings());
		assertEquals('"', metadata.getQuoteChar());
	}

	@Test
	void tabDelimiterCrLfAndDecimalComma() {
		DataRecordMetadata metadata = graphMetadata("id\tamount\twhen\r\n1\t3,5\t15.01.2024\r\n2\t0,25\t31.12.2023\r\n");
		assertEquals("\r\n", metadata.getRecordDelimiter());
		assertEquals("\t", metadata.getFieldDelimiter());
		DataFieldMetadata amount = metadata.getField("amount");
		assertEquals(DataFieldType.DECIMAL, amount.getDataType());
		// The decimal comma in 3,5 and 0,25 leads to de.DE instead of en.US.
		assertEquals("de.DE", amount.getLocaleStrFieldOnly());
		// 15.01.2024 and 31.12.2023 only read as day.month.year, since 15 and 31 are not months.
		assertEquals("dd.MM.yyyy", metadata.getField("when").getFormatStr());
	}

	@Test
	void headerNeedsAllTextFirstLineAndLaterNonText() {
		// No header when the first line is not all text, because 30 and 12.5 are numbers.
		assertFalse(detect("Alice,30,12.5\nBob,41,7.25\n").isHeaderAvailable());
		// No header either when every line is text, as then nothing sets the first line apart.
		assertFalse(detect("name,city\nAlice,Paris\nBob,Rome\n").isHeaderAvailable());
		DataRecordMetadata metadata = graphMetadata("Alice,30\nBob,41\n");
		// Without a header no row is skipped, and fields are named by position starting at field1.
		assertEquals(0, metadata.getSkipSourceRows());
		assertArrayEquals(new String[] { "field1", "field2" }, names(metadata));
	}

	@Test
	void lastLineWithoutLineBreakIsRead() {
		// Alice,30 has no line break yet is still read, which gives the header rule the numeric
		// line it needs.
		assertTrue(detect("name,age\nAlice,30").isHeaderAvailable());
		assertArrayEquals(new String[] { "field1", "field2", "field3" }, names(graphMetadata("a,b,c")));
	}

	@Test
	void quoteInsideValueDoesNotOpenQuotedText() {
		// O'Brien and D'Arcy each hold one apostrophe in mid-value, which must not be taken as the
		// start of quoted text.
		String data = "name,age\nO'Brien,42\nD'Arcy,30\n";
		CSVDetectedMetadata detected = detect(data);
		assertTrue(detected.isHeaderAvailable());
		assertNull(detected.getQuoteChar());
		assertEquals(DataFieldType.INTEGER, graphMetadata(data).getField("age").getDataType());
	}

	@Test
	void columnTypeIsTheMajorityTypeOrACommonSuperType() {
		StringBuilder tolerated = new StringBuilder("k,v\n");
		StringBuilder tooMany = new StringBuilder("k,v\n");
		for (int i = 0; i < 18; i++) {
			tolerated.append("a,").append(i).append('\n');
			tooMany.append("a,").append(i).append('\n');
		}
		tolerated.append("a,99\nb,n.a.\n"); // 19 of 20 numbers
		tooMany.append("b,n.a.\nc,n.a.\n"); // 18 of 20
		// With 19 of 20 numeric the column stays INTEGER, while 18 of 20 falls back to STRING, so
		// the share needed is above 90% and at most 95%.
		assertEquals(DataFieldType.INTEGER, graphMetadata(tolerated.toString()).getField("v").getDataType());
		assertEquals(DataFieldType.STRING, graphMetadata(tooMany.toString()).getField("v").getDataType());
		// 1 fits an int, 12345678901 exceeds the int maximum 2147483647, and 2.5 has a fraction,
		// so DECIMAL is the one type all three fit.
		DataRecordMetadata widened = graphMetadata("k,v\na,1\nb,12345678901\nc,2.5\n");
		assertEquals(DataFieldType.DECIMAL, widened.getField("v").getDataType());
	}

	@Test
	void byteOrderMarkAndSingleByteCharset() {
		byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		byte[] body = "name,age\nAlice,30\n".getBytes(StandardCharsets.UTF_8);
		byte[] data = Arrays.copyOf(bom, bom.length + body.length);
		System.arraycopy(body, 0, data, bom.length, body.length);
		assertEquals("UTF-8", detect(data).getCharset());
		// Charset, delimiter and header are given explicitly, so only the reading of the BOM is
		// under test: it must not become part of the first name.
		DataRecordMetadata metadata = new CSVAnalyzer("UTF-8", null, ',', true, null, false).autodetectMetadataForGraph(new ByteArrayInputStream(data));
		assertArrayEquals(new String[] { "name", "age" }, names(metadata));

		byte[] utf16 = "\uFEFFname,qty\nA,1\n".getBytes(StandardCharsets.UTF_16LE);
		assertEquals("UTF-16LE", detect(utf16).getCharset());
		// In ISO-8859-1, é is the single byte E9, which followed by ';' is not valid UTF-8;
		// windows-1252 is the charset expected back.
		byte[] latin = "name;n\nJos\u00e9;1\n".getBytes(StandardCharsets.ISO_8859_1);
		CSVDetectedMetadata detected = detect(latin);
		assertEquals("windows-1252", detected.getCharset());
		assertEquals(';', detected.getFieldDelimiter());
	}
}
