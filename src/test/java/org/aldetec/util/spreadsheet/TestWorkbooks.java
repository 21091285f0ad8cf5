/*
 * Builds small .xls files for the spreadsheet parser tests. write creates an HSSF workbook, lets
 * the caller fill it with row and merge, evaluates all formulas and saves it to the given path.
 */
package org.aldetec.util.spreadsheet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.Consumer;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Writes small .xls workbooks with POI's HSSF API.
 */
public final class TestWorkbooks {

	private TestWorkbooks() {
	}

	public static Path write(Path file, Consumer<HSSFWorkbook> content) throws IOException {
		// Both the workbook and the stream are closed, also when filling fails.
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			content.accept(workbook);
			// Evaluating stores each formula's cached result in the file, so a reader that does
			// not evaluate still sees results such as "31x".
			HSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
			workbook.write(out);
		}
		return file;
	}

	/**
	 * Fills cells of a row from firstColumn on: String ("=" starts a formula), Number, Boolean, LocalDate,
	 * {value, Excel format}; null leaves the cell out.
	 */
	public static void row(Sheet sheet, int rowIndex, int firstColumn, Object... values) {
		// An existing row is reused, so several calls for one row index add cells to it.
		org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex) != null ? sheet.getRow(rowIndex) : sheet.createRow(rowIndex);
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			// Skipped cells do not exist in the file at all.
			if (value == null) {
				continue;
			}
			Cell cell = row.createCell(firstColumn + i);
			// A {value, format} pair gets its own cell style, with the format registered in the
			// workbook.
			if (value instanceof Object[]) {
				CellStyle style = sheet.getWorkbook().createCellStyle();
				style.setDataFormat(sheet.getWorkbook().createDataFormat().getFormat((String) ((Object[]) value)[1]));
				cell.setCellStyle(style);
				value = ((Object[]) value)[0];
			}
			// The leading "=" is dropped, so "=A2&\"x\"" stores the formula A2&"x".
			if (value instanceof String && ((String) value).startsWith("=")) {
				cell.setCellFormula(((String) value).substring(1));
			} else if (value instanceof String) {
				cell.setCellValue((String) value);
			} else if (value instanceof Number) {
				// All numbers are stored as double, so 31 reads back as 31.0.
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cell.setCellValue((Boolean) value);
			} else {
				// Any other value must be a LocalDate; other types fail the cast.
				cell.setCellValue((LocalDate) value);
			}
		}
	}

	public static void merge(Sheet sheet, String range) {
		// Range in A1 notation, e.g. "A1:C6".
		sheet.addMergedRegion(CellRangeAddress.valueOf(range));
	}
}
