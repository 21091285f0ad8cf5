// Stand-in for the engine's SpreadsheetUtils: opening a spreadsheet parser, cell references, sheet name quoting,
// and the enums whose names become spreadsheet component properties.
package org.aldetec.util.spreadsheet;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.poifs.filesystem.FileMagic;

public final class SpreadsheetUtils {

	public enum SpreadsheetAttitude { STREAM }

	public enum SpreadsheetOrientation { VERTICAL }

	public enum SpreadsheetMappingMode { ORDER }

	public enum SpreadsheetFormat { XLSX }

	public enum SpreadsheetWriteMode { CREATE_FILE_IN_STREAM }

	private static final Pattern CELL_REFERENCE = Pattern.compile("([A-Z]+)([0-9]+)");
	/** names read as something else than a plain sheet name: digits (index), selector syntax */
	private static final Pattern NEEDS_QUOTING = Pattern.compile("[0-9]+|.*[\\[\\]*?,;\"\\-].*");
	private static final char QUOTE = '"';

	private SpreadsheetUtils() {
	}

	/**
	 * Opens a parser of the spreadsheet; filePath is URL-encoded and resolved against contextUrl
	 * (the current directory if null). Only Excel 97-2003 (.xls) files are supported.
	 */
	public static SpreadsheetParser getParser(URL contextUrl, String filePath) throws IOException {
		URL base = contextUrl != null ? contextUrl : new File("").getAbsoluteFile().toURI().toURL();
		try (InputStream in = FileMagic.prepareToCheckMagic(new URL(base, filePath).openStream())) {
			if (FileMagic.valueOf(in) != FileMagic.OLE2) {
				throw new IOException("unsupported spreadsheet format: " + filePath);
			}
			XLSSpreadsheetParser parser = new XLSSpreadsheetParser();
			parser.setInput(in, null);
			return parser;
		}
	}

	/** @return column letters of the 0-based column index: 0 is A, 26 is AA */
	public static String getColumnReference(int col) {
		StringBuilder ref = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26) {
			ref.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return ref.toString();
	}

	/** @return 0-based (x = column, y = row) of a cell reference like C5 */
	public static Point getCellCoordinates(String ref) {
		Matcher m = CELL_REFERENCE.matcher(ref == null ? "" : ref.trim().toUpperCase(Locale.ROOT));
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid cell reference '" + ref + "'");
		}
		int col = 0;
		for (char c : m.group(1).toCharArray()) {
			col = col * 26 + c - 'A' + 1;
		}
		return new Point(col - 1, Integer.parseInt(m.group(2)) - 1);
	}

	public static String getCellReference(int col, int row) {
		return getColumnReference(col) + (row + 1);
	}

	public static String quoteSheetNameIfNotQuoted(String name) {
		return isQuoted(name) ? name : QUOTE + name.replace("\"", "\"\"") + QUOTE;
	}

	public static String unquoteSheetNameIfQuoted(String name) {
		return isQuoted(name) ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name;
	}

	public static String quoteSheetNameIfNeeded(String name) {
		return !isQuoted(name) && NEEDS_QUOTING.matcher(name).matches() ? quoteSheetNameIfNotQuoted(name) : name;
	}

	private static boolean isQuoted(String name) {
		return name.length() >= 2 && name.charAt(0) == QUOTE && name.charAt(name.length() - 1) == QUOTE;
	}
}
