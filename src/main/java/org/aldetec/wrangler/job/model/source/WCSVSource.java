/*
 * Describes a delimited text file source with its encoding, field delimiter, quote character and
 * number of rows to skip. Metadata detection runs in two steps: a first pass with every analyzer
 * setting left null to find the columns, then a pass driven by the user's settings. convertToGraph
 * reuses the file-source reader chain and then adds charset and missing-column handling to the
 * reader.
 */
package org.aldetec.wrangler.job.model.source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.metadata.DetectedMetadata;
import org.aldetec.wrangler.metadata.csv.CSVAnalyzer;

public class WCSVSource extends WFileSource {
	
	private static final long serialVersionUID = 5809211879295967913L;
	
	private static final String READER_COMPONENT = "FLAT_FILE_READER"; // Flat File Reader
	private static final String CHARSET_PROPERTY = "charset";
	private static final String MISSING_COLS_HANDLING = "missingColumnHandling";
	private static final String MISSING_COLS_HANDLING_VALUE = "fill_with_null";
	public static final String RECORD_DELIMITER = "\\n\\\\|\\r\\\\|\\r\\n";
	
	private String encoding;
	private Character fieldDelimiter;
	private Character quoteChar;
	private int skipSourceRows = 0;
	
	
	public WCSVSource(String name, String filePath) {
		super(name, filePath);
	}
	
	
	//////////////////////////////// PUBLIC METHODS ///////////////////////////////
	
	public void setFieldDelimiter(Character fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
	}
	
	public void setSkipSourceRows(int skipSourceRows) {
		this.skipSourceRows = skipSourceRows;
	}
	
	public Character getFieldDelimiter() {
		return fieldDelimiter;
	}

	public String getEncoding() {
		return encoding;
	}

	public Character getQuoteChar() {
		return quoteChar;
	}
	
	public int getSkipSourceRows() {
		return skipSourceRows;
	}
	
	
	/////////////////////////// EXTENDING METHODS ///////////////////////////

	@Override
	public int parametersHash() {
		// Any change to a CSV setting changes the hash, on top of the path and record limit
		// covered by the parent.
		return Objects.hash(super.parametersHash(), this.encoding, this.fieldDelimiter, this.quoteChar, this.skipSourceRows);
	}
	
	@Override
	public DetectedMetadata autodetectMetadataForNewSource(URL contextUrl) {
		// 1st step column names extraction
		CSVAnalyzer analyzer = new CSVAnalyzer(null, null, null, null, null, null);
		// The stream opens from the context URL and the URL-encoded path and is closed on return;
		// an IOException is rethrown unchecked.
		try (InputStream is = FileUtils.getInputStream(contextUrl, getEncodedFilePath())) {
			return analyzer.autodetectMetadataForNewSource(is);
		} catch (IOException e) {
			throw new AldetecRuntimeException("Failed to extract metadata", e);
		}
	}
	
	@Override
	public DataRecordMetadata autodetectMetadataForGraph(URL contextUrl) {
		// 2nd step metadata autodetection 
		boolean headerPresent = skipSourceRows == 1;
		CSVAnalyzer analyzer = new CSVAnalyzer(encoding, null, fieldDelimiter, headerPresent,
				quoteChar, quoteChar != null); // strings are treated as quoted only if a quote character is set
		
		try (InputStream is = FileUtils.getInputStream(contextUrl, getEncodedFilePath())) {
			return analyzer.autodetectMetadataForGraph(is);
		} catch (IOException e) {
			 throw new AldetecRuntimeException("Failed to extract metadata", e);
		}		
	}

	@Override
	protected String getReaderComponent() {
		return READER_COMPONENT;
	}

	@Override
	public void convertToGraph(MComponent sourceConsumer, WranglerMetadataProvider provider, String contextUrl, int stageNum, int stepNum) {
		// Must run first, because the parent adds the reader component that findSourceComponent
		// looks up below.
		super.convertToGraph(sourceConsumer, provider, contextUrl, stageNum, stepNum);

		// set encoding
		MComponent reader = GraphModelUtils.findSourceComponent(sourceConsumer);
		reader.setProperty(CHARSET_PROPERTY, encoding);
		
		// missing columns are filled with null
		reader.setProperty(MISSING_COLS_HANDLING, MISSING_COLS_HANDLING_VALUE);
	}

}
