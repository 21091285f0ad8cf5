/*
 * Builds the graph components that write a job's output to one sheet of an XLSX file. convert
 * first has the base class check or store the target layout. It then copies the incoming edge
 * metadata and rewrites number and date field formats into Excel form. Last, it adds a spreadsheet
 * writer to the writer phase. In append mode, a file check, a reader and a concatenation component
 * are added to the subgraph output's phase: existing rows enter the concatenation on port 0 and
 * the job's rows enter on port 1, and the concatenated stream feeds the writer. Otherwise the
 * error handler feeds the writer directly.
 */
package org.aldetec.wrangler.job.model.target;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldFormatType;
import org.aldetec.util.spreadsheet.ExcelNumberFormatConverter;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.spreadsheet.XLSMappingModel;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.metadata.WranglerMetadataUtils;

/**
 * Configuration for a job that should write data
 * to Microsoft(TM) Excel file
 */
public class WExcelTarget extends WFileTarget{
	
	private static final String FIELD_FORMAT_PROPERTY = "format";
	private static final String WRITER_COMPONENT = "SPREADSHEET_WRITER";
    private static final String READER_COMPONENT = "SPREADSHEET_READER";
    private static final String CONCAT_COMPONENT = "CONCATENATE";
    private static final String FILES_COMPONENT = "LIST_FILES";
    private static final String TRASH_COMPONENT = "TRASH";
	
	private static final String FILE_URL_PROPERTY = "fileURL";
	private static final String SHEET_PROPERTY = "sheet";
	private static final String MAPPING_PROPERTY = "mapping";
	
	private static final String FORMATTER_TYPE_PROPERTY = "formatterType";
	private static final String WRITE_MODE_PROPERTY = "writeMode";
    private static final String SKIP_SOURCE_RECORDS_PROPERTY = "skipSourceRecords";
    
    private static final String URL_FIELD_NAME = "URL";
    private static final String ERR_MESSAGE_NAME = "errorMessage";
    private static final String GENERAL_EXCEL_FORMAT = "General";
	
	/**
	 * Per-instance converter, used only in convert for LONG and DECIMAL fields.
	 */
	private final ExcelNumberFormatConverter excelNumFormatConverter = new ExcelNumberFormatConverter();
	
	/**
	 * Stays null until setSheetName is called, and is passed unchanged to both the writer and the
	 * append reader.
	 */
	private String sheetName;
	
	public WExcelTarget(String name, String filePath, boolean append) {
		super(name, filePath, append);
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	@Override
	public String getFileTypeLabel() {
		return WFileTarget.FileType.EXCEL.getLabel();
	}

	@Override
	public void convert(MComponent subgraphOutput, String contextUrl, JobModelConverter.ConversionMode mode) {
		MPhase phase = subgraphOutput.getPhase();
		MGraph graph = phase.getGraph();
		
		// The single id names the writer, prefixes the concatenation id and, through
		// writer.getId() in connectSubgraphOutput, the error handler ids.
		String componentId = GraphModelUtils.generateTargetId();
		
		// Runs before any component is added, so a layout mismatch in append mode throws
		// TargetConversionException and leaves the graph unchanged; the first input edge must
		// exist here and below.
		checkTargetMetadata(contextUrl, subgraphOutput.getInputEdges().get(0).getMetadata(), graph, mode);
		
		// copy the source metadata to create an output branch out of it
        // we need to convert the field formats to Excel format
        MMetadata writerMetadata = subgraphOutput.getInputEdges().get(0).getMetadata().createCopy(getName());
        // The copy takes the target name both as the argument to createCopy and as its name.
        writerMetadata.setName(getName());
        // Internal fields are dropped, as in the check metadata, so the written columns match the
        // layout that was compared or stored.
        writerMetadata.removeInternalFields();
        for (MMetadataField field : writerMetadata.getFields()) {
            Map<String, String> props = field.getProperties();
            String format = props.get(FIELD_FORMAT_PROPERTY);
            // Example: a DECIMAL field whose format the converter accepts gets the converted Excel
            // string, while an unconvertible one becomes "General". Fields that are not numbers or
            // dates keep their format string and only gain the Excel prefix.
            if (field.getType() == MMetadataFieldType.LONG || field.getType() == MMetadataFieldType.DECIMAL) {
                ExcelNumberFormatConverter.Result result = excelNumFormatConverter.excelFormat(format);
                if (result.getType() == ExcelNumberFormatConverter.Result.Type.OK) {
                    // use the converted Excel format
                    format = result.getTargetFormatString();
                } else {
                    // formats that cannot be converted fall back to the General format
                    format = GENERAL_EXCEL_FORMAT;
                }
            } else if (field.getType() == MMetadataFieldType.DATE) {
                // convert the date format to an Excel compatible value
                format = WranglerMetadataUtils.getExcelDateFormat(format);
            }
            // An empty result leaves the property untouched, so a DATE field whose Excel form
            // comes back empty keeps its original format value.
            if (!StringUtils.isEmpty(format)) {
                props.put(FIELD_FORMAT_PROPERTY, DataFieldFormatType.EXCEL.prependFormatPrefix(format));
            }
        }
        // Registered before any edge below refers to it.
        graph.addMetadata(writerMetadata);
        
		// create the spreadsheet writer
		MPhase writerPhase = graph.getOrCreatePhase(getWriterPhase());
		MComponent writer = writerPhase.addComponent(componentId, WRITER_COMPONENT, getName());
		
		writer.setProperty(FILE_URL_PROPERTY, getEncodedOutputFilePath());
		writer.setProperty(SHEET_PROPERTY, sheetName);
		writer.setProperty(FORMATTER_TYPE_PROPERTY, SpreadsheetUtils.SpreadsheetFormat.XLSX.name());
		// The same XLSX and write-mode settings are used by createExcelTargetReader's counterpart,
		// the rejects writer.
		writer.setProperty(WRITE_MODE_PROPERTY, SpreadsheetUtils.SpreadsheetWriteMode.CREATE_FILE_IN_STREAM.name());
		
		// The writer itself does not append; in append mode it receives old and new rows as one
		// concatenated stream.
		if (isAppend()) {
			// the existing file content is read and concatenated with the job output before writing
            MComponent reader = createExcelTargetReader(phase, writerMetadata, getEncodedOutputFilePath(), sheetName);
            MComponent concat = phase.addComponent(componentId + "_APPEND_TARGET_CONCAT", CONCAT_COMPONENT, "Excel append data concat");
            
            reader.connectOutputEdge(0, concat, 0, writerMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "readAppendData");
            concat.connectOutputEdge(0, writer, 0, writerMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "concatenatedToWriter");
            
            // The concatenation is passed in place of the writer, so the error handler connects to
            // its port 1 (see getWriterPort) and is named after its id.
            connectSubgraphOutput(subgraphOutput, concat, writerMetadata);
		} else {
			connectSubgraphOutput(subgraphOutput, writer, writerMetadata);
		}
	}
	
	@Override
	public MComponent createRejectsWriterComponent(MPhase phase) {
		// Uses the encoded rejects path, which is the output path with the rejects suffix injected
		// before the extension.
		return createExcelRejectsWriter(phase, getEncodedRejectsFilePath());
	}
	
	@Override
	protected int getWriterPort() {
		// either after concat input or after write error handler
		if(isAppend()) {
			// Port 0 of the concatenation is already taken by the append reader.
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Used only to place the main writer; the rejects writer goes into the subgraph output's
	 * phase.
	 */
	private int getWriterPhase() {
		// in case of append, the existing file is read in the first phase and written in the next one
		if(isAppend()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Static, so it can be called without a target instance; the rejects always go to a sheet
	 * named "Rejects".
	 */
	public static MComponent createExcelRejectsWriter(MPhase phase, String fileUrl) {
		MComponent writer = phase.addComponent(GraphModelUtils.generateTargetId() + "_REJECTS", WRITER_COMPONENT, "Excel rejects");
		
		writer.setProperty(FILE_URL_PROPERTY, fileUrl);
		writer.setProperty(SHEET_PROPERTY, "Rejects");
		writer.setProperty(FORMATTER_TYPE_PROPERTY, SpreadsheetUtils.SpreadsheetFormat.XLSX.name());
		writer.setProperty(WRITE_MODE_PROPERTY, SpreadsheetUtils.SpreadsheetWriteMode.CREATE_FILE_IN_STREAM.name());
		
		return writer;
	}

	/*
	 * Creates the components reading the existing file for Excel append.
	 * The file check sends an existing file URL to the reader,
	 * a missing file is routed to a trash component.
	 */
	private static MComponent createExcelTargetReader(MPhase phase, MMetadata metadata, String fileUrl, String sheetName) {
        MComponent listFile = phase.addComponent(GraphModelUtils.generateTargetId() + "_APPEND_TARGET_FILE_CHECK", FILES_COMPONENT, "Excel append file check");
        listFile.setProperty(FILE_URL_PROPERTY, fileUrl);
        
        MComponent reader = phase.addComponent(GraphModelUtils.generateTargetId() + "_APPEND_TARGET_READER", READER_COMPONENT, "Excel append data read");
        
        // The reader takes its file URL from the URL field of records arriving on input port 0,
        // which is the field defined by getTargetFileURLMetadata.
        reader.setProperty(FILE_URL_PROPERTY, "port:$0." + URL_FIELD_NAME + ":source");
        reader.setProperty(SHEET_PROPERTY, sheetName);
        // Maps one column for each field of the writer metadata.
        reader.setProperty(MAPPING_PROPERTY, createTargetReaderMapping(metadata.getFields().size()));
        reader.setProperty(SKIP_SOURCE_RECORDS_PROPERTY, "0");
        
        MComponent trash = phase.addComponent(GraphModelUtils.generateTargetId() + "_APPEND_TARGET_FILE_MISSING", TRASH_COMPONENT, "Excel append file not found");
        
        // Port 0 of the file check carries the URL records to the reader, and port 1 carries the
        // error-message records to the trash.
        listFile.connectOutputEdge(0, reader, 0, getTargetFileURLMetadata(phase.getGraph()), GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "checkAppendFileExists");
        listFile.connectOutputEdge(1, trash, 0, getTargetFileMissingMetadata(phase.getGraph()), GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "checkAppendFileMissing"); 
       
        return reader;
    }
	
	/**
	 * Each call builds and registers a one-field STRING metadata with a newline record delimiter
	 * and a '|' field delimiter.
	 */
	private static MMetadata getTargetFileURLMetadata(MGraph graph) {
        List<MMetadataField> fields = new ArrayList<>();
        
        fields.add(new MMetadataField(URL_FIELD_NAME, null, MMetadataFieldType.STRING));
        
        MMetadata metadata = new MMetadata(graph, "appendTargetFileURL", "appendTargetFileURL",null, "\n", '|', null, 0, null, fields);
        graph.addMetadata(metadata);
        
        return metadata;
    }
	
	private static MMetadata getTargetFileMissingMetadata(MGraph graph) {
        List<MMetadataField> fields = new ArrayList<>();
        
        fields.add(new MMetadataField(ERR_MESSAGE_NAME, null, MMetadataFieldType.STRING));
        
        MMetadata metadata = new MMetadata(graph, "appendTargetFileMissing", "appendTargetFileMissing",null, "\n", '|', null, 0, null, fields);
        graph.addMetadata(metadata);
        
        return metadata;
    }

	/**
	 * Reads vertically, skips one header row and maps columns by order. Example: 3 columns give
	 * header ranges beginning at the first three cells of A1's row (A1, B1, C1). 0 columns give no
	 * ranges.
	 */
	private static String createTargetReaderMapping(int numOfColumns) {
		XLSMappingModel mapping = new XLSMappingModel();
		
		XLSMappingModel.GlobalAttributes globalAttributes = mapping.getGlobalAttributes();
		globalAttributes.setOrientation(SpreadsheetUtils.SpreadsheetOrientation.VERTICAL.name());
		globalAttributes.setStep(1);
		globalAttributes.setWriteHeader(true);
		
		mapping.setDefaultSkip(1);
		
		XLSMappingModel.HeaderRangesGroup group = new XLSMappingModel.HeaderRangesGroup();
		mapping.getHeaderGroups().add(group);
		group.setSkip(1);
		group.setAutoMappingType(SpreadsheetUtils.SpreadsheetMappingMode.ORDER.name());
		
		Point firstCellCoords = SpreadsheetUtils.getCellCoordinates("A1");
		for (int i = firstCellCoords.x; i < firstCellCoords.x + numOfColumns; i++) {
			XLSMappingModel.HeaderRange range = new XLSMappingModel.HeaderRange();
			group.getHeaderRanges().add(range);
			range.setBegin(SpreadsheetUtils.getCellReference(i, firstCellCoords.y));
		}
		
		// JAXB serialization failures are rethrown unchecked.
		try {
			return mapping.toXml();
		} catch (JAXBException e) {
			throw new AldetecRuntimeException("Failed to serialize spreadsheet mapping", e);
		}
	}

}
