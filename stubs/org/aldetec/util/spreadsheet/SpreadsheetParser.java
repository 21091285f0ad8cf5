// Stand-in for the engine's SpreadsheetParser: the row-by-row spreadsheet reading contract XLSSpreadsheetParser implements.
package org.aldetec.util.spreadsheet;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface SpreadsheetParser extends Closeable {

	/** @return index of the current sheet, -1 before any {@link #setSheet(int)} */
	int getSheet();

	/** @return names of all sheets in workbook order */
	List<String> getSheetNames() throws IOException;

	/** @return false if there is no sheet with the given index */
	boolean setSheet(int sheetIndex) throws IOException;

	/** @return next row of the current sheet (empty rows without cells), null at the end of the sheet */
	Row parseNextRow();

	/** @return name of the current sheet or null */
	String getCurrentSheetName();
}
