/*
 * Describes a spreadsheet file source given by a sheet, a first data cell and whether a header row
 * is present, plus sheet names loaded from the file. Detection for a new source lets the analyzer
 * find the sheet and header, while detection for the graph uses the user's values; both check the
 * first cell first. convertToGraph extends the parent reader chain by setting the sheet, the
 * stream attitude and a column mapping on the reader, and getNativeMetadata keeps custom Excel
 * formats on the all-string reader metadata.
 */
package org.aldetec.wrangler.job.model.source;

import java.awt.Point;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBException;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.spreadsheet.SpreadsheetParser;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.spreadsheet.XLSMappingModel;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.job.model.exception.InvalidSheetCoordinatesException;
import org.aldetec.wrangler.metadata.DetectedMetadata;
import org.aldetec.wrangler.metadata.xls.XLSAnalyzer;

public class WExcelSource extends WFileSource {
	
	private static final long serialVersionUID = -880640859566706037L;
	
	private static final String READER_COMPONENT = "SPREADSHEET_READER"; // Spreadsheet Reader
	
	private static final String SHEET_PROPERTY = "sheet";
	private static final String ATTITUDE_PROPERTY = "attitude";
	private static final String MAPPING_PROPERTY = "mapping";
	
	
	private String sheet;
	/**
	 * Start cell used when none is set.
	 */
	private String firstCell = "A1";
	private boolean headerPresent;
	/**
	 * Filled by loadSheetNames and left out of parametersHash.
	 */
	private List<String> sheetNames;
	
	
	public WExcelSource(String name, String filePath) {
		super(name, filePath);
	}
	
	
	//////////////////////////////// PUBLIC METHODS ///////////////////////////////

	public String getSheet() {
		return sheet;
	}
	
	public void setSheet(String sheetName) {
		this.sheet = sheetName;
	}


	public String getFirstCell() {
		return firstCell;
	}


	public void setFirstCell(String firstCell) {
		this.firstCell = firstCell;
	}


	public boolean isHeaderPresent() {
		return headerPresent;
	}


	public void setHeaderPresent(boolean headerPresent) {
		this.headerPresent = headerPresent;
	}
	
	public List<String> getSheetNames() {
		return sheetNames;
	}
	
	public void setSheetNames(List<String> sheetNames) {
		this.sheetNames = sheetNames;
	}
	
	
	/////////////////////////// EXTENDING METHODS ///////////////////////////

	@Override
	public int parametersHash() {
		return Objects.hash(super.parametersHash(), this.sheet, this.firstCell, this.headerPresent);
	}
	
	@Override
	public DetectedMetadata autodetectMetadataForNewSource(URL contextUrl) {
		XLSAnalyzer analyzer = getAnalyzer(true);
		return analyzer.autodetectMetadataForNewSource(contextUrl, getEncodedFilePath());
	}
	
	@Override
	public DataRecordMetadata autodetectMetadataForGraph(URL contextUrl) {
		XLSAnalyzer analyzer = getAnalyzer(false);
		return analyzer.autodetectMetadataForGraph(contextUrl, getEncodedFilePath());
	}
	
	/**
	 * The first cell is checked up front: a parse failure or a negative coordinate both end in
	 * AldetecRuntimeException wrapping InvalidSheetCoordinatesException with the cell text. When
	 * autodetectProperties is true, sheet and header are passed as null for the analyzer to
	 * determine; otherwise the stored sheet and the boxed headerPresent are used. The start
	 * coordinates are passed in both cases.
	 */
	private XLSAnalyzer getAnalyzer(boolean autodetectProperties) {
		Point coords = null;
		boolean invalidCords = false;
		
		try {
			coords = SpreadsheetUtils.getCellCoordinates(firstCell);
			if (coords.x < 0 || coords.y < 0) {
				invalidCords = true;
			}
		} catch (IllegalArgumentException e) {
			invalidCords = true;
		}
		
		if (invalidCords) {
			throw new AldetecRuntimeException("Failed to extract metadata",
					new InvalidSheetCoordinatesException("Invalid cell coordinates '" + firstCell + "'"));
		}
		
		return new XLSAnalyzer(
				autodetectProperties ? null : sheet, coords.x, coords.y, autodetectProperties ? null : headerPresent);
	}

	public void loadSheetNames(URL contextUrl) {
		// The parser is closed by try-with-resources, and any exception, including one from
		// closing, is rethrown as AldetecRuntimeException.
		try (SpreadsheetParser parser = SpreadsheetUtils.getParser(contextUrl, getEncodedFilePath())) {
			setSheetNames(parser.getSheetNames());
		} catch (Exception e) {
			throw new AldetecRuntimeException("Failed to load sheet names", e);
		}
	}
	
	@Override
	protected String getReaderComponent() {
		return READER_COMPONENT;
	}
	
	@Override
	public void convertToGraph(MComponent sourceConsumer, WranglerMetadataProvider provider, String contextUrl, int stageNum, int stepNum) {
		// The parent must run first: it adds the reader and connects its output edge, whose field
		// count sizes the mapping below.
		super.convertToGraph(sourceConsumer, provider, contextUrl, stageNum, stepNum);
		
		// configure reader
		MComponent reader = GraphModelUtils.findSourceComponent(sourceConsumer);

		String quotedSheet = sheet;
		// A sheet given as digits or bracketed digits, e.g. "2" or "[2]", is passed unchanged, and
		// any other name may be quoted; a null sheet fails here.
		if (!sheet.matches("[0-9]+|\\[[0-9]+\\]")) {
			quotedSheet = SpreadsheetUtils.quoteSheetNameIfNeeded(sheet);
		}

		reader.setProperty(SHEET_PROPERTY, quotedSheet);
		reader.setProperty(ATTITUDE_PROPERTY, SpreadsheetUtils.SpreadsheetAttitude.STREAM.name());
		
		// The column count comes from the reader's native metadata on output edge 0.
		int numOfColumns = reader.getOutputEdges().get(0).getMetadata().getFields().size();
		reader.setProperty(MAPPING_PROPERTY, createMapping(numOfColumns));
	}
	
	private String createMapping(int numOfColumns) {
		// When a header is present, one row is skipped both by default and within the header
		// group.
		int skipSourceRows = headerPresent ? 1 : 0;

		XLSMappingModel mapping = new XLSMappingModel();
		XLSMappingModel.GlobalAttributes globalAttributes = mapping.getGlobalAttributes();
		globalAttributes.setOrientation(SpreadsheetUtils.SpreadsheetOrientation.VERTICAL.name());
		globalAttributes.setStep(1);
		globalAttributes.setWriteHeader(true);

		mapping.setDefaultSkip(skipSourceRows);

		XLSMappingModel.HeaderRangesGroup group = new XLSMappingModel.HeaderRangesGroup();
		mapping.getHeaderGroups().add(group);
		group.setSkip(skipSourceRows);
		group.setAutoMappingType(SpreadsheetUtils.SpreadsheetMappingMode.ORDER.name());

		// Parsed again here, without the range checks done in getAnalyzer.
		Point firstCellCoords = SpreadsheetUtils.getCellCoordinates(firstCell);
		// Adds one header range per column, all on the first cell's row in consecutive columns:
		// with numOfColumns 3 and first column x, the ranges begin at columns x, x+1 and x+2.
		for (int i = firstCellCoords.x; i < firstCellCoords.x + numOfColumns; i++) {
			XLSMappingModel.HeaderRange range = new XLSMappingModel.HeaderRange();
			group.getHeaderRanges().add(range);
			range.setBegin(SpreadsheetUtils.getCellReference(i, firstCellCoords.y));
		}

		// A serialization failure is rethrown unchecked.
		try {
			return mapping.toXml();
		} catch (JAXBException e) {
			throw new AldetecRuntimeException("Failed to serialize spreadsheet mapping", e);
		}
	}

	@Override
	protected MMetadata getNativeMetadata(MMetadata generatedMetadata) {
		// The parent's copy turns every field into a string and clears its properties, so the
		// Excel format has to be put back here.
		MMetadata nativeMetadata = super.getNativeMetadata(generatedMetadata);
		// EXCEL HAS CELL FORMAT PROPERTY
		for (MMetadataField originalField : generatedMetadata.getFields()) {
			// Lookup by name works because the native copy keeps the field names of the generated
			// metadata.
			MMetadataField copyField = nativeMetadata.getField(originalField.getName());
			
			// Always copy excel format if defined
			String excelFormat = originalField.getProperties().get("w__customExcelFormat");
			if (!StringUtils.isEmpty(excelFormat)) {
				copyField.getProperties().put("format", excelFormat);
			}
		}
		return nativeMetadata;
	}
}
