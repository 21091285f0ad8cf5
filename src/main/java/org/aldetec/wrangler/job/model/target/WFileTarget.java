/*
 * Holds a file target's path and append flag, and derives from them the raw and URL-encoded paths
 * for the output, the rejects file and a metadata side file. checkTargetMetadata, called from a
 * subclass's convert, either compares the job's field layout with metadata stored beside an
 * existing output file or, in FULL conversion mode, stores that layout for later checks.
 * connectSubgraphOutput places a REFORMAT error handler between the subgraph output and the
 * writer, choosing its transform by the error handling setting. When invalid records are skipped,
 * it adds a reject transformer and a rejects writer obtained from the subclass. Subclasses supply
 * convert, the rejects writer and, through getWriterPort, the port the handler feeds.
 */
package org.aldetec.wrangler.job.model.target;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.aldetec.component.fileoperation.URIUtils;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataRecordMetadataXMLReaderWriter;
import org.aldetec.util.file.FileUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.exception.TargetConversionException;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;

/**
 * Configuration for a job that should create a file as an output from the job. (CSV, Excel, etc)
 *
 */
public abstract class WFileTarget extends WTarget {

	/**
	 * The labels are returned by subclasses' getFileTypeLabel.
	 */
	enum FileType {

	    CSV("CSV"),
	    EXCEL("Excel");

	    private String label;

	    FileType(String label) {
	        this.label = label;
	    }

	    public String getLabel() {
	        return label;
	    }
	}

	private String filePath;
	private boolean append = false;

	public WFileTarget(String name, String filePath, boolean append) {
		super(name);
		this.filePath = filePath;
	    this.append = append;
	}

    public abstract String getFileTypeLabel();

	@Override
	public WFileTarget asFileTarget() {
		return this;
	}

	public String getRawOutputFilePath() {
		return filePath;
	}
	
	public boolean isAppend() {
		return append;
	}

	@Override
	public String getRawRejectsFilePath() {
		// Example: "out/data.xlsx" becomes "out/data__rejected.xlsx".
		return injectRejectsSuffix(filePath);
	}

	@Override
	public boolean isFileBased() {
		return true;
	}

	public String getRawMetadataFilePath() {
		return addMetadataSuffix(filePath);
	}
	
	public String getEncodedMetadataFilePath() {
		return URIUtils.urlEncodePath(getRawMetadataFilePath());
	}
	
	protected String getEncodedOutputFilePath() {
		return URIUtils.urlEncodePath(getRawOutputFilePath());
	}
	
	/*
	 * The metadata file is stored next to the output file, with the metadata extension appended.
	 */
	private String addMetadataSuffix(String filePath) {
		// Example: "out/data.xlsx" becomes "out/data.xlsx." followed by the metadata extension, so
		// the output extension is kept.
		return filePath + "." + org.aldetec.util.FileType.METADATA.getExtension();
	}
	
	private String injectRejectsSuffix(String filePath) {
		int indexOfExtension = FilenameUtils.indexOfExtension(filePath);
		
		// FilenameUtils reports -1 when the last path segment has no dot, as in "out/data", which
		// becomes "out/data__rejected".
		if (indexOfExtension == -1)
			return filePath + REJECTED_FILE_SUFFIX;
			
		return filePath.substring(0, indexOfExtension) + REJECTED_FILE_SUFFIX + filePath.substring(indexOfExtension); 
	}

	/*
	 *  Either checks if the file metadata are the same,
	 *  so the job can write the data into that file
	 *  or saves the metadata for later validation checking
	 */
	public void checkTargetMetadata(String contextUrl, MMetadata sourceMetadata, MGraph graph, JobModelConverter.ConversionMode mode){
		
		URL actualContextUrl;
		try {
			// A null context stays null and is passed on to the FileUtils calls; a malformed URL
			// is rethrown unchecked.
			actualContextUrl = contextUrl == null ? null : FileUtils.getFileURL(contextUrl);
		} catch (MalformedURLException e) {
			throw new AldetecRuntimeException(e);
		}
		
		// The copy without internal fields is both the layout compared and the layout stored, so
		// the two paths stay consistent.
		MMetadata checkMetadata = sourceMetadata.createCopy("checkSourceMeta");
		checkMetadata.removeInternalFields();
		
		// Only appending to a target with a stored metadata file compares layouts. Otherwise the
		// layout is written only in FULL mode, and other modes write nothing.
		if(isAppend() && FileUtils.getJavaFile(actualContextUrl, getEncodedMetadataFilePath()).exists()) {
			try (InputStream is = FileUtils.getInputStream(actualContextUrl, getEncodedMetadataFilePath())) {
				DataRecordMetadataXMLReaderWriter reader = new DataRecordMetadataXMLReaderWriter();
				
				MMetadata targetMetadata = MMetadata.fromEngineMetadata(reader.read(is), graph, "checkTargetMeta", true);
				
				compareFileTargetMetadata(targetMetadata, checkMetadata);
			} catch (IOException e) {
				throw new AldetecRuntimeException(e);
			}
		} else {
			if(mode == JobModelConverter.ConversionMode.FULL) {
				storeTargetMetadata(actualContextUrl, checkMetadata);
			}
		}
	}
	
	private void compareFileTargetMetadata(MMetadata targetMetadata, MMetadata jobSourceMetadata) {
		StringBuilder errorMessage = new StringBuilder("Unable to append job output to an existing output file - the output file layout does not match the layout produced by the job. ");
		
		// Counts are checked first, so the positional loop below cannot run past the target's
		// field list.
		if(targetMetadata.getFields().size() != jobSourceMetadata.getFields().size()) {
			errorMessage.append("Output file has " + targetMetadata.getFields().size() + " columns, " + "expected " + jobSourceMetadata.getFields().size() + ".");
			throw new TargetConversionException(this, errorMessage.toString());
		}
		
		for(int i = 0; i < jobSourceMetadata.getFields().size(); i++) {
			MMetadataField baseField = targetMetadata.getFields().get(i);
			MMetadataField comparedField = jobSourceMetadata.getFields().get(i);
			
			// Fields are matched by position; only type and properties are compared, not names,
			// and the message uses the job field's label.
			if(baseField.getType() != comparedField.getType()) {
				errorMessage.append("Column '" + comparedField.getLabelOrName() + "' is " + getErrorDescriptionForType(WPrimitiveType.fromGraphType(baseField.getType())) + " in the file while the job expects " + getErrorDescriptionForType(WPrimitiveType.fromGraphType(comparedField.getType())) + ".");
				throw new TargetConversionException(this, errorMessage.toString());
			} else {
				compareFileTargetFieldProperties(comparedField.getLabelOrName(), i, baseField.getProperties(), comparedField.getProperties());
			}
		}

	}
	
	/**
	 * Gives "an integer"-style wording for INTEGER and "a ..." for every other type.
	 */
	private String getErrorDescriptionForType(WPrimitiveType type) {
		StringBuilder desc = new StringBuilder();
		
		if(type == WPrimitiveType.INTEGER) {
			desc.append("an ");
		} else {
			desc.append("a ");
		}
		desc.append(type.getName());
		
		return desc.toString();
	}
	
	private void compareFileTargetFieldProperties(String fieldName, int fieldIndex, Map<String, String> targetProperties, Map<String, String> jobSourceProperties) {
		StringBuilder errorMessage = new StringBuilder("Unable to append job output to an existing output file - the output file layout does not match the layout produced by the job. ");
		errorMessage.append("Configuration of a column '" + fieldName + "'");
		
		// Every target property must be present in the job field with an equal value; the first
		// difference throws at once.
		for(Map.Entry<String, String> property : targetProperties.entrySet()) {
			if(jobSourceProperties.get(property.getKey()) == null) {
				errorMessage.append(" is missing property '" + property.getKey() + "'.");
				throw new TargetConversionException(this, errorMessage.toString());
			}
			
			if(!property.getValue().equals(jobSourceProperties.get(property.getKey()))) {
				errorMessage.append(" does not match, '" + property.getKey() + "' property is '" + property.getValue() +"' in the file while the job expects '" + jobSourceProperties.get(property.getKey()) + "'.");
				throw new TargetConversionException(this, errorMessage.toString());
			}
		}
		
		// A larger job map must hold a key the target lacks. Example: target {format} and job
		// {format, locale} fail with "should not have property 'locale'". Equal sizes with
		// different keys are already caught by the loop above.
		if(jobSourceProperties.size() > targetProperties.size()) {
			for(Map.Entry<String, String> property : jobSourceProperties.entrySet()) {
				if(targetProperties.get(property.getKey()) == null) {
					errorMessage.append(" should not have property '" + property.getKey() + "'.");
					throw new TargetConversionException(this, errorMessage.toString());
				}
			}
		}
	}
	
	private void storeTargetMetadata(URL contextUrl, MMetadata metadata) {
		// Writes the engine XML form of the layout to the metadata path; I/O errors are rethrown
		// unchecked.
		try(OutputStream os = FileUtils.getOutputStream(contextUrl, getEncodedMetadataFilePath(), false, -1)){
			DataRecordMetadataXMLReaderWriter.write(metadata.toEngineMetadata(), os);
		} catch (IOException e) {
			throw new AldetecRuntimeException("Failed to store metadata", e);
		}
	}

	@Override
	abstract public void convert(MComponent subgraphOutput, String contextUrl, JobModelConverter.ConversionMode mode);

	/**
	 * Connects the subgraph output by an error handler to the writer component.
	 */
	protected void connectSubgraphOutput(MComponent subgraphOutput, MComponent writer, MMetadata writerMetadata) {
		// The first input edge's metadata types both the edge into the handler and the reject edge
		// from its port 1.
		MMetadata inputMetadata = subgraphOutput.getInputEdges().get(0).getMetadata();
		
    	// create the error handler
    	MComponent errorHandler1 = subgraphOutput.getPhase().addComponent(writer.getId() + "_ERROR_HANDLER",
                "REFORMAT", getName() + " - error handler");
    	if (getErrorHandling() == ErrorHandling.FAIL_JOB) {
    		// kill the job when records do not match the structure from the designer
	        errorHandler1.setProperty("transform", WranglerCTLGenerator.getFileTargetFailCode());
    	} else if (getErrorHandling() == ErrorHandling.IGNORE_ERRORS) {
    		// pass the data to the writer even with errors
    		errorHandler1.setProperty("transform", WranglerCTLGenerator.getStarMapTransform());
    	} else if (getErrorHandling() == ErrorHandling.SKIP_INVALID_RECORD) {
    		// The router sends invalid records to port 1, which feeds the reject transformer.
    		errorHandler1.setProperty("transform", WranglerCTLGenerator.getFileTargetRejectRouterCode());
    		// make a dictionary to hold the error message
    		subgraphOutput.getPhase().getGraph().initializeDictionaryForRejects();
    		// create the second error handler for transforming the reject
    		MComponent errorHandler2 = subgraphOutput.getPhase().addComponent(writer.getId() + "_REJECT_TRANSFORMER",
                    "REFORMAT", getName() + " - reject transformer");
    		errorHandler2.setProperty("transform", WranglerCTLGenerator.getTargetRejectTransformerCode());
    		// connect the reject port of the first error handler to the second error handler
    		// the rejected records keep the input metadata of the error handler
    		errorHandler1.connectOutputEdge(1, errorHandler2, 0, inputMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "toRejectTransfomer");
    		// create the rejects writer component
    		MComponent rejectWriter = createRejectsWriterComponent(subgraphOutput.getPhase());
    		// the rejects are written with a copy of the output metadata adjusted for the reject file
        	MMetadata rejectWriterMetadata = writerMetadata.createCopyForRejectFile(writerMetadata.getId() + "_forRejectFile");
        	// Registered before the edge below refers to it.
        	subgraphOutput.getPhase().getGraph().addMetadata(rejectWriterMetadata);
    		// the output of the second error handler goes to the rejects writer
    		errorHandler2.connectOutputEdge(0, rejectWriter, 0, rejectWriterMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "toRejectWriter");
    	}
    	// connect the input to the error handler and the error handler to the writer
    	subgraphOutput.connectOutputEdge(0, errorHandler1, 0, inputMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "toErrorHandler");
    	// The target port comes from getWriterPort: 0 by default, and 1 when an Excel append
    	// routes the data into a concatenation.
    	errorHandler1.connectOutputEdge(0, writer, getWriterPort(), writerMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER, "toWriter");
	}
	
	/**
	 * Default for targets whose writer takes the job output on its first port.
	 */
	protected int getWriterPort() {
		return 0;
	}
}
