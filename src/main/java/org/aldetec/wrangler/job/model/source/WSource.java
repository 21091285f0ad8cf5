package org.aldetec.wrangler.job.model.source;

import java.io.Serializable;
import java.net.URL;
import java.nio.file.Path;

import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.wrangler.SourceCacheProvider;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.Named;
import org.aldetec.wrangler.metadata.DetectedMetadata;

/** Loaded source which can be serialized into a Job file */
public abstract class WSource extends WSourceReference implements Named, Serializable {

	private static final long serialVersionUID = 2368198788853394810L;
	/** Generator component ID */
	private static final String GENERATOR_COMPONENT = "DATA_GENERATOR";
	/** Generator property for number of records */
	private static final String NUM_RECORDS_PROPERTY = "recordsNumber";
	/** Reformat component ID */
	public static final String TYPE_CONVERTER_COMPONENT = "REFORMAT";
	/** Reformat component ID */
	private static final String SOURCE_ROW_FILLER_COMPONENT = "REFORMAT";
    /** Marker string to recognize code containing a converting reformat */
    protected static final String TYPE_CONVERTER_MARKER = "_TYPE_CONVERTER";
	/** Number of records to be fetched from the source. 0 means take only metadata. null means all records. */
	private Integer recordLimit;
	/** Source name */
	private String name;
	
	public WSource(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a hash code based on source parameters. Used for generating deterministic file names for cache.
	 * Two sources will return the same hash code only if files cached from them will be identical 
	 * @return
	 */
	abstract public int parametersHash();

	/**
	 * Read the source fully and record metadata.
	 * @param contextUrl runtime context absolute URL, used to resolve relative source URLs 
	 * @return
	 */
	abstract public DetectedMetadata autodetectMetadataForNewSource(URL contextUrl);

	/**
	 * Get source metadata, potentially from cache, is such exists.
	 * @param contextUrl runtime context absolute URL, used to resolve relative source URLs 
	 * @return
	 */
	abstract public DataRecordMetadata autodetectMetadataForGraph(URL contextUrl);

	/**
	 * The filler is a REFORMAT whose id is the element id with "_ROW_FILLER" appended.
	 */
	protected MComponent addSourceRowNumFiller(MPhase phase, String elementId, String sourceName) {
		MComponent sourceRowNumFiller = phase.addComponent(elementId + "_ROW_FILLER", SOURCE_ROW_FILLER_COMPONENT, sourceName + " - row number filler");
		sourceRowNumFiller.setProperty("transform", WranglerCTLGenerator.getSourceRowNumFillerCode());
		return sourceRowNumFiller;
	}

	/**
	 * Final so subclasses cannot skip the zero-limit shortcut; they supply convertToGraph instead.
	 */
	@Override
	public final void convert(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum) {
		// A limit of 0 means only metadata is wanted, so the source is replaced by a generator
		// that emits no records. The null check comes first because the Integer is unboxed in the
		// comparison.
		if (recordLimit != null && recordLimit == 0) {
			convertToEmptyInput(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum);
		} else {
			convertToGraph(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum);  
		}
	}
	
	@Override
	protected void convertToCachedGraph(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum, SourceCacheProvider sourceCacheProvider) {
		// The zero-limit shortcut is checked before the cache, so a metadata-only source neither
		// reads nor creates a cache file.
		if (recordLimit != null && recordLimit == 0) {
			convertToEmptyInput(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum);
		} else {
			// Null means no cache exists yet. This run then reads the source and writes the cache,
			// and a later run can read the existing cache file instead.
			Path cacheFile = sourceCacheProvider.getExistingCache(this); 
			if (cacheFile == null) {
				convertToCacheWriter(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum, sourceCacheProvider.newCacheFileName(this));
			} else {
				convertToCacheReader(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum, cacheFile);
			}
		}
	}

	/**
	 * Add a writer component into sourceConsumer phase, connect both using simple copy and store it in a cache file
	 * @param cacheFile 
	 */
	private void convertToCacheWriter(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum, Path cacheFile) {
		MPhase phase = sourceConsumer.getPhase();
		MGraph graph = phase.getGraph();
		String componentId = GraphModelUtils.generateSourceId(stageNum, stepNum);
		
		Path fileName = cacheFile.getFileName();
		// The name uses the first eight characters of the cache file name. A path with no file
		// name part falls back to "writer".
		String cacheComponentName = "Cache " + (fileName != null ? fileName.toString().substring(0, 8) : "writer"); 
		// The writer targets a per-run temporary file. The final cache path is filled only by the
		// move step in the post-process phase.
		String tempCacheFile = cacheFile.toString() + ".${RUN_ID}";
		
		MComponent simpleCopy = phase.addComponent(componentId + "_COPY_TO_CACHE", "SIMPLE_COPY", "Copy to cache");
		// convertToGraph connects the source flow to input port 0 of the copy, which is why that
		// edge is read next.
		convertToGraph(simpleCopy, metadataProvider, contextUrl, stageNum, stepNum);
		
		MEdge toSimpleCopy = simpleCopy.getInputEdges().get(0);
		MMetadata metadata = toSimpleCopy.getMetadata();
		// Output port 0 feeds the consumer with the source metadata unchanged, and port 1 feeds
		// the cache writer.
		simpleCopy.connectOutputEdge(0, sourceConsumer, 0, metadata, stageNum, stepNum, "fromCopy0");
		
		// The writer gets its own caching copy of the metadata, registered under the source
		// metadata id plus "_toCache".
		MMetadata cachingMetadata = metadata.createCopyForCaching(metadata.getId() + "_toCache");
		graph.addMetadata(cachingMetadata);
		MComponent cacheWriter = phase.addComponent(componentId + "_CACHE_WRITER", "CLOVER_WRITER", cacheComponentName);
		cacheWriter.setProperty("fileURL", tempCacheFile);
		cacheWriter.setProperty("makeDirs", "true");
		
		simpleCopy.connectOutputEdge(1, cacheWriter, 0, cachingMetadata, stageNum, stepNum, "fromCopy1");
		
		// The move runs in the post-process phase so it follows the phase that writes the
		// temporary file.
		MPhase postProcessPhase = graph.getOrCreatePhase(GraphModelUtils.POST_PROCESS_PHASE_NUMBER);
		
		MComponent moveCache = postProcessPhase.addComponent(componentId + "_MOVE", "MOVE_FILES", cacheComponentName);
		moveCache.setProperty("sourceURL", tempCacheFile);
		moveCache.setProperty("targetURL", cacheFile.toString());
	}

	/**
	 * Just add a reader component into sourceConsumer phase.
	 * @param cacheFile 
	 */
	private void convertToCacheReader(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum, Path cacheFile) {
		MPhase phase = sourceConsumer.getPhase();
		MGraph graph = phase.getGraph();
		String componentId = GraphModelUtils.generateSourceId(stageNum, stepNum);
		
		Path fileName = cacheFile.getFileName();
		String cacheComponentName = "Cache " + (fileName != null ? fileName.toString().substring(0, 8) : "reader"); 
		
		// Metadata comes from the provider, because no flow from the source is built when reading
		// from the cache.
		MMetadata autoDetectedMetadata = metadataProvider.autodetectMetadataForGraph(this, graph, contextUrl);

		MMetadata cachingMetadata = autoDetectedMetadata.createCopyForCaching(autoDetectedMetadata.getId() + "_fromCache");
		MMetadata.enhanceMetadata(cachingMetadata);
		graph.addMetadata(cachingMetadata);
		
		MComponent component = phase.addComponent(componentId + "_CACHE_READER", "CLOVER_READER", cacheComponentName);
		component.setProperty("fileURL", cacheFile.toString());
		// The record limit is applied when reading the cache. Null reads every cached record.
		if (getRecordLimit() != null) {
			component.setProperty("numRecords", getRecordLimit().toString());
		}
		component.connectOutputEdge(0, sourceConsumer, 0, cachingMetadata, stageNum, stepNum, "fromCacheReader");
	}
	
	private void convertToEmptyInput(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum) {
		MPhase phase = sourceConsumer.getPhase();
		MGraph graph = phase.getGraph();
		String componentId = GraphModelUtils.generateSourceId(stageNum, stepNum);
		
		MComponent generator = phase.addComponent(componentId, GENERATOR_COMPONENT, getName());
		// This method is only reached when the limit is 0, so the generator is told to emit zero
		// records.
		generator.setProperty(NUM_RECORDS_PROPERTY, getRecordLimit().toString());
		
		MMetadata autoDetectedMetadata = metadataProvider.autodetectMetadataForGraph(this, graph, contextUrl);
		// The detected metadata is enhanced before copying, and the edge carries the registered
		// copy whose id ends in "_withUserFormats".
		MMetadata.enhanceMetadata(autoDetectedMetadata);
		MMetadata outputMetadata = autoDetectedMetadata.createCopy(autoDetectedMetadata.getId() + "_withUserFormats");
		graph.addMetadata(outputMetadata);
		
		generator.connectOutputEdge(0, sourceConsumer, 0, outputMetadata, stageNum, stepNum, "fromGenerator");
	}
	
	/**
	 * Set maximum number of records to be read from the source. 0 means only metdata will be read, null means all records.
	 * @param numRecords
	 */
	public void setRecordLimit(Integer numRecords) {
		this.recordLimit = numRecords;
	}
	
	public Integer getRecordLimit() {
		return recordLimit;
	}
	
	@Override
	public boolean isLoaded() {
		// A WSource always holds loaded data, unlike the plain reference, which returns false.
		return true;
	}
}
