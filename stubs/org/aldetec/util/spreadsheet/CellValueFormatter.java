// Stand-in for the engine's CellValueFormatter: the text Excel displays for a number in a given format (POI DataFormatter, en_US).
package org.aldetec.util.spreadsheet;

import java.util.Locale;

import org.apache.poi.ss.usermodel.DataFormatter;

public class CellValueFormatter {

	private final DataFormatter formatter = new DataFormatter(Locale.US);

	/**
	 * @param locale locale of the displayed text, null for en_US
	 */
	public String formatRawCellContents(double value, int formatIndex, String formatString, Locale locale, boolean use1904Windowing) {
		DataFormatter f = locale == null ? formatter : new DataFormatter(locale);
		return f.formatRawCellContents(value, formatIndex, formatString, use1904Windowing);
	}
}
