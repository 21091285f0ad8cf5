/*
 * Writes a two-sheet workbook and reads it, switching sheets mid-way. Each sheet resumes at the
 * row where it was left. Each row is rendered as a string of cell types, formula result types, raw
 * and formatted values and merge spans, and compared whole. Rows missing from the file, cells left
 * out and reads past the end are checked too.
 */
package org.aldetec.util.spreadsheet;

import static org.aldetec.util.spreadsheet.TestWorkbooks.merge;
import static org.aldetec.util.spreadsheet.TestWorkbooks.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLSSpreadsheetParserTest {

	@TempDir
	Path dir;

	/** type, formula result type, raw and displayed value, merge offset of each cell */
	private static String describe(Row row) {
		// Gives e.g. "0: STRING m1|m1 merged+0,1": the row index, then one entry per cell.
		StringBuilder text = new StringBuilder().append(row.getIndex()).append(':');
		for (int i = 0; i < row.getCellCount(); i++) {
			Cell cell = row.getCell(i);
			text.append(' ').append(cell.getCellType());
			if (cell.getFormulaResultType() != null) {
				text.append('/').append(cell.getFormulaResultType());
			}
			if (cell.getValue() != null) {
				text.append(' ').append(cell.getValue()).append('|').append(cell.getFormattedValue());
			}
			// Extra rows and columns of the merged range: A1:B1 gives 0,1, A1:B2 gives 1,1, A6:C6
			// gives 0,2.
			if (cell.getMergeOffset() != null) {
				text.append(" merged+").append(cell.getMergeOffset().getRow()).append(',').append(cell.getMergeOffset().getColumn());
			}
		}
		return text.toString();
	}

	@Test
	void readsCellsAndMergedRangesOfSheetsReadInTurns() throws IOException {
		TestWorkbooks.write(dir.resolve("turns.xls"), wb -> {
			Sheet a = wb.createSheet("A");
			row(a, 0, 0, "m1");
			merge(a, "A1:B1");
			// The null leaves D2 out, which the parser reports as BLANK; "=\"\"" results in an
			// empty string, and A2&"x" in "31x".
			row(a, 1, 0, 31, new Object[] {13.5, "0.00"}, true, null, "=\"\"", "=A2&\"x\"");
			row(a, 3, 0, "m3");
			merge(a, "A4:B4");
			row(a, 5, 0, "last");
			merge(a, "A6:C6");
			Sheet b = wb.createSheet("B");
			row(b, 0, 0, "x");
			merge(b, "A1:B2");
			row(b, 3, 1, "y");
			merge(b, "B4:C4");
		});
		try (SpreadsheetParser parser = SpreadsheetUtils.getParser(dir.toUri().toURL(), "turns.xls")) {
			assertEquals(List.of("A", "B"), parser.getSheetNames());
			parser.setSheet(0);
			assertEquals("0: STRING m1|m1 merged+0,1", describe(parser.parseNextRow()));
			parser.setSheet(1);
			// Switching to B and back to A must not lose A's position.
			assertEquals("0: STRING x|x merged+1,1", describe(parser.parseNextRow()));
			parser.setSheet(0);
			assertEquals("A", parser.getCurrentSheetName());
			// 31 is stored as double 31.0 but displays as 31, and 13.5 with format "0.00" displays
			// as 13.50.
			assertEquals("1: NUMERIC 31.0|31 NUMERIC 13.5|13.50 BOOLEAN true|true BLANK FORMULA/STRING | FORMULA/STRING 31x|31x",
					describe(parser.parseNextRow()));
			// Row 2 was never written, yet it is returned as an empty row instead of being
			// skipped.
			assertEquals("2:", describe(parser.parseNextRow()));
			assertEquals("3: STRING m3|m3 merged+0,1", describe(parser.parseNextRow()));
			assertEquals("4:", describe(parser.parseNextRow()));
			assertEquals("5: STRING last|last merged+0,2", describe(parser.parseNextRow()));
			// After the last row of A, null is returned.
			assertNull(parser.parseNextRow());
			parser.setSheet(1);
			// Sheet B resumes at row 1; rows 1 and 2 lie inside the A1:B2 merge but hold no cells.
			assertEquals("1:", describe(parser.parseNextRow()));
			assertEquals("2:", describe(parser.parseNextRow()));
			// The row's only cell is in column B, so column A is reported as BLANK.
			assertEquals("3: BLANK STRING y|y merged+0,1", describe(parser.parseNextRow()));
			assertNull(parser.parseNextRow());
			// A sheet index past the last one gives false.
			assertFalse(parser.setSheet(2));
		}
	}
}
