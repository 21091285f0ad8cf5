/*
 * Describes a delimited-file output and, during conversion, adds a flat-file writer that receives
 * the records arriving at the subgraph output. convert copies the metadata of the first input edge
 * and applies the delimiters and quote character to it. It then strips internal fields, registers
 * the copy, and adds and wires the writer. createRejectsWriterComponent builds a second writer of
 * the same kind for reject records.
 */
package org.aldetec.wrangler.job.model.target;

import org.aldetec.data.Defaults;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WCSVTarget extends WFileTarget {

	private static final String WRITER_COMPONENT = "FLAT_FILE_WRITER";
	private static final String APPEND_PROPERTY = "append";
	private static final String CHARSET_PROPERTY = "charset";
	private static final String FILE_URL_PROPERTY = "fileURL";
	private static final String OUTPUT_FIELD_NAMES_PROPERTY = "outputFieldNames";
	
	private String recordDelimiter;
	private String fieldDelimiter;
	/**
	 * This charset goes into the charset property of both the main writer and the rejects writer.
	 */
	private String encoding = Defaults.DataParser.DEFAULT_CHARSET_DECODER;
	private boolean writeHeader;
	/**
	 * Null by default, and it is handed to the writer metadata as it is.
	 */
	private Character quoteChar = null;
	
	public WCSVTarget(String name, String filePath, boolean append) {
		super(name, filePath, append);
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

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public Character getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
	}

	public boolean isWriteHeader() {
		return writeHeader;
	}

	public void setWriteHeader(boolean writeHeader) {
		this.writeHeader = writeHeader;
	}
	
	@Override
	public String getFileTypeLabel() {
		return FileType.CSV.getLabel();
	}
	

	@Override
	public void convert(MComponent subgraphOutput, String contextUrl, JobModelConverter.ConversionMode mode) {
		MPhase phase = subgraphOutput.getPhase();
		MGraph graph = phase.getGraph();

		String componentId = GraphModelUtils.generateTargetId();
		
		checkTargetMetadata(contextUrl, subgraphOutput.getInputEdges().get(0).getMetadata(), graph, mode);

		MMetadata writerMetadata = subgraphOutput.getInputEdges().get(0).getMetadata().createCopy(getName());

		writerMetadata.setName(getName());
		writerMetadata.setRecordDelimiter(recordDelimiter);
		// The check comes before the metadata is registered or the writer is added, so a missing
		// delimiter leaves neither of them in the graph.
		if (StringUtils.isEmpty(fieldDelimiter)) {
			throw new IllegalArgumentException("Field delimiter is not specified");
		}
		
		// Only the first character is used, so a delimiter of ;; becomes ;.
		writerMetadata.setFieldDelimiter(fieldDelimiter.charAt(0));
		writerMetadata.setQuoteChar(quoteChar);

		writerMetadata.removeInternalFields();
		
		graph.addMetadata(writerMetadata);
		
		MComponent writer = phase.addComponent(componentId, WRITER_COMPONENT, getName());
		writer.setProperty(APPEND_PROPERTY, String.valueOf(isAppend()));
		writer.setProperty(FILE_URL_PROPERTY, getEncodedOutputFilePath());
		writer.setProperty(CHARSET_PROPERTY, encoding);
		// When the header is off, the property is left unset rather than set to false.
		if (isWriteHeader()) {
			writer.setProperty(OUTPUT_FIELD_NAMES_PROPERTY, Boolean.TRUE.toString());
		}
		
		connectSubgraphOutput(subgraphOutput, writer, writerMetadata);

	}

	@Override
	public MComponent createRejectsWriterComponent(MPhase phase) {
		// Its id is a fresh target id plus _REJECTS; it shares the main charset but always outputs
		// field names and sets no append flag.
		MComponent writer = phase.addComponent(GraphModelUtils.generateTargetId() + "_REJECTS", WRITER_COMPONENT, getName() + " - rejects");
		writer.setProperty(FILE_URL_PROPERTY, getEncodedRejectsFilePath());
		writer.setProperty(CHARSET_PROPERTY, encoding);
		writer.setProperty(OUTPUT_FIELD_NAMES_PROPERTY, Boolean.TRUE.toString());
		return writer;
	}

}
