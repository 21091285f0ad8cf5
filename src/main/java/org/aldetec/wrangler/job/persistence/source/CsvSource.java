/*
 * Persisted form of a CSV source, serialised with JAXB. The CSV settings live in the nested
 * properties class, which is the generic argument of the file source. Delimiter and quote
 * character are kept as strings.
 */
package org.aldetec.wrangler.job.persistence.source;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormat;
import org.aldetec.wrangler.job.persistence.FileFormatProperties;

@XmlRootElement(name = "CsvSource")
public class CsvSource extends FileSource<CsvSource.CsvProperties> {

	/**
	 * propOrder fixes the XML element order of the four settings.
	 */
	@XmlType(name = "csvProperties",
			propOrder = {"encoding", "fieldDelimiter", "quoteChar", "skipSourceRows"})
	public static class CsvProperties implements FileFormatProperties {

		private String encoding;

		private String fieldDelimiter;

		private String quoteChar;

		// A primitive field, so it reads 0 when the element is absent.
		private int skipSourceRows;

		@Override
		public FileFormat getFormat() {
			return FileFormat.CSV;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public String getFieldDelimiter() {
			return fieldDelimiter;
		}

		public void setFieldDelimiter(String fieldDelimiter) {
			this.fieldDelimiter = fieldDelimiter;
		}

		public String getQuoteChar() {
			return quoteChar;
		}

		public void setQuoteChar(String quoteChar) {
			this.quoteChar = quoteChar;
		}

		public int getSkipSourceRows() {
			return skipSourceRows;
		}

		public void setSkipSourceRows(int skipSourceRows) {
			this.skipSourceRows = skipSourceRows;
		}
	}
}
