/*
 * Persisted form of a CSV target, serialised with JAXB. The CSV output settings sit in the nested
 * properties class, which adds a record delimiter and a header flag to the source-side settings.
 * Each setting is read and written through a getter and setter pair.
 */
package org.aldetec.wrangler.job.persistence.target;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormat;
import org.aldetec.wrangler.job.persistence.FileFormatProperties;

/**
 * A persistable product of Target
 *
 */
@XmlRootElement(name = "CsvTarget")
public class CsvTarget extends FileTarget<CsvTarget.CsvProperties> {

    /**
     * propOrder fixes the XML element order: encoding, record delimiter, field delimiter, quote
     * character, then the header flag.
     */
    @XmlType(name = "csvProperties",
            propOrder = { "encoding", "recordDelimiter", "fieldDelimiter", "quoteChar", "writeHeader" })
    public static class CsvProperties implements FileFormatProperties {
        private String encoding;

        private String recordDelimiter;

        private String fieldDelimiter;

        private String quoteChar;

        // A primitive field, so the header flag is false unless it is set.
        private boolean writeHeader;

        @Override
        public FileFormat getFormat() {
            // Always reports CSV, whatever the field values are.
            return FileFormat.CSV;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public String getRecordDelimiter() {
            return recordDelimiter;
        }

        public void setRecordDelimiter(String recordDelimiter) {
            this.recordDelimiter = recordDelimiter;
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

        public boolean getWriteHeader() {
            return writeHeader;
        }

        public void setWriteHeader(boolean writeHeader) {
            this.writeHeader = writeHeader;
        }
    }
}
