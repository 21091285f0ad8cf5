/*
 * Runs XLSAnalyzer against a workbook written once into a temporary folder.
 * autodetectMetadataForNewSource lists sheets and judges the header. autodetectMetadataForGraph
 * turns a chosen sheet, start column and start row into typed fields with formats. Sheet Data
 * holds a plain table with a header. Sheet 2024 has a merged title over a block without a header
 * starting at C3, whose cells mix scientific, duration, long, grouped, formula and date-like
 * values. Results are compared as one string built by describe, so one assertion covers every
 * field.
 */
package org.aldetec.wrangler.metadata.xls;

import static org.aldetec.util.spreadsheet.TestWorkbooks.merge;
import static org.aldetec.util.spreadsheet.TestWorkbooks.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.spreadsheet.TestWorkbooks;
import org.aldetec.wrangler.job.model.exception.InvalidSheetException;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLSAnalyzerTest {

	private static final String BOOK = "people.xls";

	@TempDir
	static Path dir;

	/**
	 * The folder as a URL, passed together with each file name to the analyzer.
	 */
	private static URL context;

	@BeforeAll
	static void writeWorkbook() throws IOException {
		TestWorkbooks.write(dir.resolve(BOOK), wb -> {
			Sheet data = wb.createSheet("Data");
			row(data, 0, 0, "name", "age", "price", "born", "paid", "active", "total", "note");
			// Only Alice fills note, and total holds the formulas 30*12.5=375.00 and
			// 41*7.25=297.25, which fits the expected length 5 and scale 2.
			row(data, 1, 0, "Alice", 30, new Object[] {12.5, "0.00"}, new Object[] {LocalDate.of(2024, 1, 15), "yyyy-mm-dd"},
					new Object[] {LocalDate.of(2024, 2, 1), "m/d/yy"}, true, new Object[] {"=B2*C2", "0.00"}, "x");
			row(data, 2, 0, "Bob", 41, new Object[] {7.25, "0.00"}, new Object[] {LocalDate.of(2023, 12, 31), "yyyy-mm-dd"},
					new Object[] {LocalDate.of(2024, 3, 1), "m/d/yy"}, false, new Object[] {"=B3*C3", "0.00"});
			Sheet other = wb.createSheet("2024");
			// The merged title is in row 0 and row 1 stays empty, so the data block begins at row
			// 2, column 2 (C3).
			row(other, 0, 0, "Title over the table");
			merge(other, "A1:F1");
			for (int i = 0; i < 3; i++) {
				// Row i holds item i, 12345.678 times (i+1) in scientific format, 1.5+i as an hour
				// duration, a value past the int range, a grouped integer, a text formula, a
				// boolean formula and a date written as text.
				row(other, 2 + i, 2, "item" + i, new Object[] {12345.678 * (i + 1), "0.00E+00"}, new Object[] {1.5 + i, "[h]:mm"},
						12345678901L + i, new Object[] {1234567 * (i + 1), "#,##0"}, "=C" + (3 + i) + "&\"!\"", "=D" + (3 + i) + ">0",
						"2024-01-1" + i);
			}
		});
		context = dir.toUri().toURL();
	}

	private static DataRecordMetadata columns(String sheet, int column, int row, Boolean header) {
		return new XLSAnalyzer(sheet, column, row, header).autodetectMetadataForGraph(context, BOOK);
	}

	/** name:type[:format], then the non-format properties */
	private static String describe(DataRecordMetadata metadata) {
		StringJoiner text = new StringJoiner(" ");
		for (DataFieldMetadata field : metadata.getFields()) {
			// Properties go through a TreeMap so they print sorted by key and the expected strings
			// do not depend on hash order.
			text.add(field.getName() + ":" + field.getDataType().getName() + (field.getFormatStr() != null ? ":" + field.getFormatStr() : "")
					+ (field.getFieldProperties().isEmpty() ? "" : new TreeMap<>(field.getFieldProperties()).toString()));
		}
		return text.toString();
	}

	@Test
	void listsSheetNamesAndDetectsHeaderOfFirstSheet() {
		// A null sheet leaves the choice to the analyzer, and the first sheet, Data, is expected.
		XLSDetectedMetadata detected = new XLSAnalyzer(null, 0, 0, null).autodetectMetadataForNewSource(context, BOOK);

		assertEquals(List.of("Data", "2024"), detected.getSheetNames());
		assertEquals("Data", detected.getSheet());
		assertTrue(detected.isHeaderAvailable());
	}

	@Test
	void detectsColumnsOfSheetWithHeader() {
		DataRecordMetadata metadata = columns("Data", 0, 0, true);

		// Excel's yyyy-mm-dd becomes yyyy-MM-dd, and m/d/yy becomes M/d/yy, because in Java
		// patterns lowercase m means minutes.
		assertEquals("name:string age:integer:# price:decimal:0.00{length=4, scale=2} born:date:yyyy-MM-dd paid:date:M/d/yy"
				+ " active:boolean total:decimal:0.00{length=5, scale=2} note:string", describe(metadata));
		assertEquals("en.US", metadata.getField("born").getLocaleStrFieldOnly());
	}

	/** Numbers whose Excel format has no Java equivalent are typed by their raw value and keep the Excel format. */
	@Test
	void typesCellsByValueAndFormatFromAnotherFirstCell() {
		// No sheet is named 1, so "1" selects the second sheet, 2024, by index; 12345.678,
		// 24691.356 and 37037.034 each have eight digits, three after the point, and 1.5 to 3.5
		// have two digits, one after the point.
		assertEquals("ColumnC:string ColumnD:decimal:0.###############{length=8, scale=3, w__customExcelFormat=excel:raw}"
				+ " ColumnE:decimal:0.###############{length=2, scale=1, w__customExcelFormat=excel:raw} ColumnF:long:#"
				+ " ColumnG:integer:#,##0 ColumnH:string ColumnI:boolean ColumnJ:date:yyyy-MM-dd",
				describe(columns("1", 2, 2, false)));
		// Column 25 is Z, beyond all data on Data, and it still yields one string column named
		// after its letter.
		assertEquals("ColumnZ:string", describe(columns("Data", 25, 0, null)));
	}

	@Test
	void detectsHeaderOnlyInFullTextRowFollowedByValues() {
		// The quoted "2024" selects by name, and its block starts with item0 followed by numbers
		// in the same row, so no header is found.
		assertFalse(new XLSAnalyzer("\"2024\"", 2, 2, null).autodetectMetadataForNewSource(context, BOOK).isHeaderAvailable());
		assertFalse(new XLSAnalyzer("1", 0, 0, null).autodetectMetadataForNewSource(context, BOOK).isHeaderAvailable());
		// From column B on, the first row of Data is all text and the next row holds numbers, so a
		// header is found.
		assertTrue(new XLSAnalyzer("Data", 1, 0, null).autodetectMetadataForNewSource(context, BOOK).isHeaderAvailable());
	}

	@Test
	void selectsSheetByNameOrIndexAndRejectsMissingOne() throws IOException {
		// A name no sheet has and index 2, past the last index 1, both fail with
		// InvalidSheetException as the cause.
		for (String sheet : new String[] {"Missing", "2"}) {
			AldetecRuntimeException e = assertThrows(AldetecRuntimeException.class, () -> columns(sheet, 0, 0, null));
			assertInstanceOf(InvalidSheetException.class, e.getCause());
		}
		TestWorkbooks.write(dir.resolve("digits.xls"), wb -> row(wb.createSheet("2024"), 0, 0, 1));
		XLSDetectedMetadata detected = new XLSAnalyzer(null, 0, 0, null).autodetectMetadataForNewSource(context, "digits.xls");
		// A sheet named only by digits comes back in quotes, so passing it back in selects it by
		// name rather than as index 2024.
		assertEquals("\"2024\"", detected.getSheet());
		assertEquals("ColumnA:integer:#", describe(new XLSAnalyzer(detected.getSheet(), 0, 0, false).autodetectMetadataForGraph(context, "digits.xls")));
	}
}
