/*
 * Guesses a record layout for one sheet of a spreadsheet file. It picks a sheet, skips to a start
 * row, samples a bounded run of rows from a start column onward, and turns each cell into a type
 * guess kept per column offset. A guesser chosen by fieldGuessType merges those guesses. Field
 * names come from the header row or from column references. Both public methods run the same
 * detection: one returns the header flag and sheet details, the other only the record metadata. A
 * null header flag in the constructor means the header is detected from the sampled cells.
 */
package org.aldetec.wrangler.metadata.xls;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.aldetec.data.Defaults;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.spreadsheet.Cell;
import org.aldetec.util.spreadsheet.ExcelNumberFormatConverter;
import org.aldetec.util.spreadsheet.ExcelTypeConverter;
import org.aldetec.util.spreadsheet.Row;
import org.aldetec.util.spreadsheet.SpreadsheetParser;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.job.model.exception.InvalidSheetException;
import org.aldetec.wrangler.metadata.FieldTypeDescriptor;
import org.aldetec.wrangler.metadata.FieldTypeGuessFactory;
import org.aldetec.wrangler.metadata.SourceAnalyzer;

public class XLSAnalyzer extends SourceAnalyzer {

	/**
	 * Rows are sampled by row index, not by count of rows returned, so gaps in the sheet shrink
	 * the sample.
	 */
	private static final int LINES_TO_ANALYZE = Defaults.XLSAnalyzer.LINES_TO_ANALYZE;
	
	private static final String DEFAULT_FIELD_DELIMITER = ";"; //$NON-NLS-1$
	private static final String DEFAULT_RECORD_DELIMITER = "\n"; //$NON-NLS-1$
	
	/**
	 * Non-empty runs of ASCII digits; tells a sheet index from a sheet name, and marks all-digit
	 * names that must be quoted.
	 */
	private static final Pattern DIGITS_ONLY = Pattern.compile("[0-9]+");
	
	/**
	 * Set on every numeric field: "excel:raw" when only the cell's unformatted value could be
	 * typed, empty otherwise.
	 */
	public static final String CUSTOM_EXCEL_FORMAT_PROPERTY_NAME = "w__customExcelFormat";
	private static final String CUSTOM_EXCEL_FORMAT_PROPERTY_VALUE = "excel:raw";
	
	private final int firstColumn;
	private final int firstRow;
	private String sheet;
	private Boolean headerPresent;
	private final ExcelTypeConverter excelTypeConverter;
	private final ExcelNumberFormatConverter excelNumFormatConverter;

	public XLSAnalyzer(String sheet, int firstColumn, int firstRow, Boolean headerPresent) {
		this.sheet = sheet;
		this.firstColumn = firstColumn;
		this.firstRow = firstRow;
		this.headerPresent = headerPresent;
		
		excelTypeConverter = new ExcelTypeConverter();
		excelNumFormatConverter = new ExcelNumberFormatConverter();
	}
	
	public XLSDetectedMetadata autodetectMetadataForNewSource(URL contextUrl, String filePath) {
		MetadataGuessResult resultGuess = autodetectMetadata(contextUrl, filePath);
		
		return new XLSDetectedMetadata(resultGuess.isHeaderAvailable(), resultGuess.getSheet(), resultGuess.getSheetNames());
	}
	
	public DataRecordMetadata autodetectMetadataForGraph(URL contextUrl, String filePath) {
		MetadataGuessResult resultGuess = autodetectMetadata(contextUrl, filePath);
		return resultGuess.getMetadata();
	}
 	
	private MetadataGuessResult autodetectMetadata(URL contextUrl, String filePath) {
		Map<Integer, List<FieldTypeDescriptor>> parsedFields = new HashMap<>();
		String selectedSheet = null;
		List<String> allSheetNames = null;
		DataRecordMetadata metadata = new DataRecordMetadata("ExcelMetadata");
		metadata.setRecordDelimiter(DEFAULT_RECORD_DELIMITER);
		metadata.setFieldDelimiter(DEFAULT_FIELD_DELIMITER);
		metadata.setEofAsDelimiter(true);
				
		// Starting one left of firstColumn makes "no row reached firstColumn" show up as
		// lastColumn < firstColumn, which is checked below.
		int lastColumn = firstColumn - 1;
		Row currRow;
		Row headerRow;
		boolean firstRowIsHeader = false;
		boolean autoDetectHeader = false; 
		if(headerPresent != null) {
			firstRowIsHeader = headerPresent;
		} else {
			autoDetectHeader = true;
		}
		boolean nonStringFieldFound = false;
		
		// The parser is closed on every path, and any failure is rethrown as
		// AldetecRuntimeException, including the InvalidSheetException from setSheet.
		try (SpreadsheetParser parser = SpreadsheetUtils.getParser(contextUrl, filePath)) {
			allSheetNames = parser.getSheetNames();
			// The sheet must be selected before the first parseNextRow so that rows come from it.
			selectedSheet = setSheet(parser);
			
			do {
				currRow = parser.parseNextRow();
			} while (currRow != null && currRow.getIndex() < firstRow);

			// If no row exists at firstRow itself, the first later row becomes the header
			// candidate, but no guess gets the header mark because its index differs from
			// firstRow.
			headerRow = currRow;
			
			// With firstRow 2 and a sample size of 100, rows with indices 2 to 101 are read.
			while (currRow != null && currRow.getIndex() < firstRow + LINES_TO_ANALYZE) {
				int currRowLastColumn = currRow.getCellCount() - 1;
				
				// A row that ends left of firstColumn adds no guesses and does not widen the field
				// range.
				if (currRowLastColumn >= firstColumn) {
					lastColumn = Math.max(lastColumn, currRowLastColumn);
					
					for (int currColumn = firstColumn; currColumn <= currRowLastColumn; currColumn++) {
						// Fields are keyed by their 0-based offset from firstColumn, so column
						// firstColumn+3 becomes field 3.
						int fieldIndex = currColumn - firstColumn;
						if (!parsedFields.containsKey(fieldIndex)) {
							parsedFields.put(fieldIndex, new ArrayList<FieldTypeDescriptor>());
						}
	
						Cell cell = currRow.getCell(currColumn);
						if (cell != null) {
							// Only rows below firstRow count: a boolean or numeric cell there
							// makes a header row plausible. Formula cells are not counted, since
							// their own type is tested.
							if(autoDetectHeader && !nonStringFieldFound && currRow.getIndex() > firstRow) {
								if(cell.getCellType() == CellType.BOOLEAN || cell.getCellType() == CellType.NUMERIC) {
									nonStringFieldFound = true;
								}
							}
							
							FieldTypeDescriptor field = guessFieldType(cell);
	
							// Cells that yield no guess, such as error cells, are skipped, so a
							// column can hold fewer guesses than rows sampled.
							if (field != null) {
								if (currRow.getIndex() == firstRow) {
									field.setHeader(true);
								}
								parsedFields.get(fieldIndex).add(field);
							}
						}
					}
				}

				currRow = parser.parseNextRow();
			}
			if(autoDetectHeader) {
				// With firstColumn 2 and lastColumn 5 the count passed is 6, measured from column
				// 0 as getCellCount is.
				firstRowIsHeader = isHeaderPresent(headerRow, nonStringFieldFound, lastColumn + 1);
			}
			List<String> fieldNames = getFieldNames(lastColumn, firstRowIsHeader ? headerRow : null);
			List<FieldTypeDescriptor> resultFields = FieldTypeGuessFactory.getFieldTypeGuess(fieldGuessType).guessFieldTypes(parsedFields, firstRowIsHeader);
			
			// When no sampled row reached firstColumn, the record gets one string field named
			// after firstColumn.
			if(lastColumn >= firstColumn) {
				for (int i = 0; i < fieldNames.size(); i++) {
					FieldTypeDescriptor desc = resultFields.get(i);
					desc.setName(fieldNames.get(i));
					
					DataFieldMetadata dataField = desc.toMetadataField();
					
					metadata.addFieldFast(dataField);
				}
			} else {
				DataFieldMetadata dataField = new DataFieldMetadata(generateFieldName(firstColumn), DataFieldType.STRING, null);
				metadata.addFieldFast(dataField);
			}
			
			metadata.normalize();
		} catch (Exception e) {
			throw new AldetecRuntimeException("Failed to extract metadata", e);
		}

		return new MetadataGuessResult(metadata, firstRowIsHeader, selectedSheet, allSheetNames);
	}
	
	/**
	 * Selects the sheet on the parser and returns how it was referenced. A null sheet means the
	 * first sheet. A string that isSheetIndex accepts is used as an index. Anything else is looked
	 * up as a name after unquoting, and the caller's original text is returned.
	 */
	private String setSheet(SpreadsheetParser parser) throws IOException {
		List<String> sheetNames = parser.getSheetNames();
		
		if (sheet == null) { // no sheet name entered
			parser.setSheet(0);
			
			if (sheetNames.size() > 0) {
				// set the first sheet name
				String result = sheetNames.get(0);
				
				if (DIGITS_ONLY.matcher(result).matches()) {
					// The sheet has a digits-only name, we must quote it so that it won't be interpreted as an index instead of name.
					result = SpreadsheetUtils.quoteSheetNameIfNotQuoted(result);
				}
				return result;
			} else {
				// No sheet names were listed, so the index of the selected sheet is reported
				// instead.
				return "0"; 
			}
		} else {
			if (isSheetIndex(sheet)) {
				// sheet index entered
				int sheetIndex = Integer.parseInt(sheet);
				// A false result rejects the index.
				if (!parser.setSheet(sheetIndex)) {
					throw new InvalidSheetException("Invalid sheet index '" + sheet + "'");
				}
				return sheet;
			} else {
				// sheet name entered
				String name = SpreadsheetUtils.unquoteSheetNameIfQuoted(sheet);  // look up the unquoted sheet name
				int sheetIndex = sheetNames.indexOf(name);
				if (sheetIndex != -1) {
					// The index comes from the name list itself, so the parser's result is not
					// checked here.
					parser.setSheet(sheetIndex);
					return sheet;
				} else {
					throw new InvalidSheetException("Sheet '" + sheet + "' does not exist");
				}
			}
		}
	}
	
	/**
	 * @param sheet sheet name
	 * @return true if the sheet name is a non-negative integer
	 */
	private boolean isSheetIndex(String sheet) {
		short isInteger = StringUtils.isInteger(sheet);
		// Only results 0 and 1 from isInteger pass. The digit pattern also rules out signs, so
		// "-1" or "+2" are treated as names.
		return (isInteger == 0 || isInteger == 1) && DIGITS_ONLY.matcher(sheet).matches();
	}
	
	/**
	 * Reports a header only if three things hold: non-string data was seen below it, the candidate
	 * row has at least numOfColumns cells, and every cell from firstColumn to that row's end is a
	 * non-blank string.
	 */
	private boolean isHeaderPresent(Row headerRow, boolean nonStringFieldFound, int numOfColumns) {
		if(nonStringFieldFound && headerRow != null && headerRow.getCellCount() >= numOfColumns) {
			// The scan runs to the header row's own cell count, which can reach past lastColumn.
			for(int i = firstColumn; i < headerRow.getCellCount(); i++) {
				Cell cell = headerRow.getCell(i);
				if(cell == null || cell.getCellType() != CellType.STRING || cell.getValue().isBlank()) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	private List<String> getFieldNames(int lastColumn, Row headerRow) {
		// Only header cells of these types lend their formatted text as a name. Other cells, or an
		// empty text, fall back to a generated name.
		EnumSet<CellType> accteptedCellTypes = EnumSet.of(CellType.STRING, CellType.NUMERIC, CellType.BOOLEAN);
		
		List<String> names = new ArrayList<String>();
		
		for (int i = firstColumn; i <= lastColumn; i++) {
			if (headerRow != null) {
				String name = null;
				
				if (i < headerRow.getCellCount()) {
					Cell headerCell = headerRow.getCell(i);
					
					if (headerCell != null && accteptedCellTypes.contains(headerCell.getCellType())) {
						name = headerCell.getFormattedValue();
					}
				}
				
				if (StringUtils.isEmpty(name)) {
					name = generateFieldName(i);
				}
				
				names.add(name);
			} else {
				String name = generateFieldName(i);
				
				names.add(name);
			}
		}
		
		return names;
	}

	private String generateFieldName(int columnIndex) {
		return "Column" + SpreadsheetUtils.getColumnReference(columnIndex);
	}
	
	/**
	 * Formula cells are judged by their result type. Strings are guessed from their text and
	 * booleans map directly. Numbers are tried against their date or number format first, then
	 * against the raw value with no format, and they become strings if both fail. Any other cell
	 * type returns null.
	 */
	private FieldTypeDescriptor guessFieldType(Cell cell) {
		FieldTypeDescriptor field = null;
		
		CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getFormulaResultType() : cell.getCellType(); 
				
		switch (cellType) {
		case STRING:
			field = guessFieldTypeByValue(cell.getFormattedValue());
			break;
		case BOOLEAN:
			field = new FieldTypeDescriptor(DataFieldType.BOOLEAN, null);
			break;
		case NUMERIC:
			String formattedValue = cell.getFormattedValue();
			
			CellStyle style = cell.getStyle();
			// POI decides from the format index and format string whether the number is shown as a
			// date.
			if (DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
				String javaFormatStr = excelTypeConverter.cloverFormat(cell);
				
				field = getDateFieldTypeByValue(formattedValue, javaFormatStr);
			} else {
				ExcelNumberFormatConverter.Result formatConvResult = excelNumFormatConverter.cloverFormat(style.getDataFormatString());

				if (formatConvResult.getType() != ExcelNumberFormatConverter.Result.Type.NOT_SUPPORTED) {
					field = guessNumericFieldTypeByValue(formattedValue, formatConvResult.getTargetFormatString());
				}
			}
			boolean customExcelFormatNeeded = false;
			// Reached when the number format is unsupported or the formatted text did not fit the
			// converted format.
			if(field == null) {
				String unformattedValue = cell.getValue();
				
				field = guessNumericFieldTypeByValue(unformattedValue, null);
				if(field != null) {
					customExcelFormatNeeded = true;
				} else {
					field = new FieldTypeDescriptor(DataFieldType.STRING, null);
				}
			}
			
			if(customExcelFormatNeeded) {
				field.getProperties().put(CUSTOM_EXCEL_FORMAT_PROPERTY_NAME, CUSTOM_EXCEL_FORMAT_PROPERTY_VALUE);
			} else {				
				// The key is still written, empty, so every numeric guess carries it.
				field.getProperties().put(CUSTOM_EXCEL_FORMAT_PROPERTY_NAME, "");
			}
			
			break;
		default:
		}
		
		return field;
	}
	
	/**
	 * Immutable carrier for one detection run. Its sheet is the reference that setSheet returned,
	 * not always the sheet's literal name.
	 */
	private static class MetadataGuessResult {
		
		private final DataRecordMetadata metadata;
		private final boolean headerAvailable;
		private final String sheet;
		private final List<String> sheetNames;

		/**
		 * @param metadata
		 * @param hederAvailable
		 * @param sheet
		 * @param sheetNames
		 */
		public MetadataGuessResult(DataRecordMetadata metadata, boolean hederAvailable, String sheet, List<String> sheetNames) {
			super();
			this.metadata = metadata;
			this.headerAvailable = hederAvailable;
			this.sheet = sheet;
			this.sheetNames = sheetNames;
		}
		
		public DataRecordMetadata getMetadata() {
			return metadata;
		}

		/**
		 * @return the headerAvailable
		 */
		public boolean isHeaderAvailable() {
			return headerAvailable;
		}

		/**
		 * @return the sheet
		 */
		public String getSheet() {
			return sheet;
		}

		/**
		 * @return the sheetNames
		 */
		public List<String> getSheetNames() {
			return sheetNames;
		}
		
	}
	
}
