package org.aldetec.wrangler.job.model.source;

import java.util.Objects;

import org.aldetec.component.fileoperation.URIUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;

/**
 * Model of wrangler file data source, i.e. the beginning of the data processing stream.
 */
public abstract class WFileSource extends WSource {
	
	private static final long serialVersionUID = 5533536945913060425L;
	
	private static final String FILE_URL_PROPERTY = "fileURL";
	private static final String NUM_RECORDS_PROPERTY = "numRecords";
	
	
	/** Source file path, relative to the context URL. */
	private String filePath;

	
	/**
	 * Initializes abstract file source.
	 * @param name name of the data source
	 * @param filePath context-relative path to source file
	 */
	public WFileSource(String name, String filePath) {
		super(name);
		this.filePath = filePath;
	}

	
	//////////////////////////////// PUBLIC METHODS ///////////////////////////////

	
	/**
	 * File path raw value.
	 */
	public String getRawFilePath() {
		return filePath;
	}
	
	
	/**
	 * URL-encoded file path.
	 */
	protected String getEncodedFilePath() {
		return URIUtils.urlEncodePath(filePath);
	}
	
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	
	/////////////////////////// EXTENDING METHODS ///////////////////////////

	@Override
	public int parametersHash() {
		// Covers only path and record limit; subclasses add their own settings on top of this.
		return Objects.hash(filePath, getRecordLimit());
	}
	

	protected abstract String getReaderComponent();
	
	/**
	 * Source is described as:
	 * 
	 * Reader -> Type converter (Reformat) [fromReader] -> Source row number filler [fromTypeConverter]
	 * -> Sourceconsumer [input port 0] [fromSourceRowNumFiller]
	 * 
	 * Reader gets native metadata, i.e. all fields of type STRING.
	 * Reformat performs all necessary type-casts STRING to detected types and its metadata reflect them.
	 */
	@Override
	public void convertToGraph(MComponent sourceConsumer, WranglerMetadataProvider provider, String contextUrl, int stageNum, int stepNum) {
		MPhase phase = sourceConsumer.getPhase();
		MGraph graph = phase.getGraph();
		
		String componentId = GraphModelUtils.generateSourceId(stageNum, stepNum);
		
		MComponent reader = phase.addComponent(componentId, getReaderComponent(), getName());
		reader.setProperty(FILE_URL_PROPERTY, getEncodedFilePath());
		// Without a record limit the numRecords property is not set at all.
		if(getRecordLimit() != null) {
			reader.setProperty(NUM_RECORDS_PROPERTY, getRecordLimit().toString());
		}
		
		MComponent reformat = phase.addComponent(componentId + "_TYPE_CONVERTER", "REFORMAT", getName() + " - type converter");
		reformat.setProperty("transform", WranglerCTLGenerator.getSourceTypeConverterCode());
		
		MComponent sourceRowNumFiller = addSourceRowNumFiller(phase, componentId, getName());
		
		// to make things simple, reader gets all fields as strings,
		// using a native copy of the autodetected metadata
		MMetadata autoDetectedMetadata = provider.autodetectMetadataForGraph(this, graph, contextUrl);
		// Order matters: enhanceMetadata below changes autoDetectedMetadata itself, and the native
		// metadata is built from it before that.
		MMetadata nativeCopyMetadata = getNativeMetadata(autoDetectedMetadata);
		
		// Add enhanced metadata
		MMetadata.enhanceMetadata(autoDetectedMetadata); // transformation output metadata must be enhanced
		
		// As output create another metadata copy, that has custom formats assigned
		MMetadata outputMetadata = autoDetectedMetadata.createCopy(autoDetectedMetadata.getId() + "_withUserFormats");
		
		// Add the metadata definitions to the graph
		graph.addMetadata(nativeCopyMetadata);
		graph.addMetadata(autoDetectedMetadata);
		graph.addMetadata(outputMetadata);
		
		// Each edge carries a different metadata: strings from the reader, typed and enhanced
		// after conversion, and the user-format copy into port 0 of the consumer.
		reader.connectOutputEdge(0, reformat, 0, nativeCopyMetadata, stageNum, stepNum, "fromReader");
		reformat.connectOutputEdge(0, sourceRowNumFiller, 0, autoDetectedMetadata, stageNum, stepNum, "fromTypeConverter");
		sourceRowNumFiller.connectOutputEdge(0, sourceConsumer, 0, outputMetadata, stageNum, stepNum, "fromSourceRowNumFiller");
	}
	
	/**
	 * Gets new metadata instance for given generated one, that describes
	 * the structure as declared in given file (source).
	 */
	protected MMetadata getNativeMetadata(MMetadata generatedMetadata) {
		// Both id and name derive from the source name, so two sources with the same name yield
		// the same native metadata id.
		MMetadata nativeMetadata = generatedMetadata.createCopy("Metadata_" + getName() + "_native");
		nativeMetadata.setName(getName() + "_native");
		
		// that's the point - really native, all come in as STRINGs
		for (MMetadataField field : nativeMetadata.getFields()) {
			field.setType(MMetadataFieldType.STRING);
			// Detected properties are dropped for the string-only reader; WExcelSource restores
			// only the cell format afterwards.
			field.getProperties().clear();
		}
		
		return nativeMetadata;
	}
	
}
