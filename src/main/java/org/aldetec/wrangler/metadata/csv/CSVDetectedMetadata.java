/*
 * Immutable holder for the CSV format settings found by analysis (record delimiter, optional field
 * delimiter and quote character, and charset), passing the header flag to the parent; values are
 * set once in the constructor and only read afterwards.
 */
package org.aldetec.wrangler.metadata.csv;

import org.aldetec.wrangler.metadata.DetectedMetadata;

/**
 * Metadata container for Text data source.
 * Static content for metadata that were gained through analysis of some text data.
 */

public class CSVDetectedMetadata extends DetectedMetadata {

	private static final long serialVersionUID = 7738499522620789727L;
	
	private String recordDelimiter;
	/**
	 * Null when the analyzer counted no field delimiter occurrences in the analyzed lines.
	 */
	private Character fieldDelimiter;
	/**
	 * Null unless quoting was enabled and a quote character was configured or found in the data.
	 */
	private Character quoteChar;
	private String charset;
	
	public CSVDetectedMetadata(boolean headerAvailable, String recordDelimiter, Character fieldDelimiter, Character quoteChar, String charset) {
		super(headerAvailable);
		this.recordDelimiter = recordDelimiter;
		this.fieldDelimiter = fieldDelimiter;
		this.charset = charset;
		this.quoteChar = quoteChar;
	}
	
	public String getRecordDelimiter() {
		return recordDelimiter;
	}
	
	public Character getFieldDelimiter() {
		return fieldDelimiter;
	}
	
	public Character getQuoteChar() {
		return quoteChar;
	}
	
	public String getCharset() {
		return charset;
	}

}
