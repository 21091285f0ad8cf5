package org.aldetec.wrangler.job.model.source;

import org.aldetec.wrangler.SourceCacheProvider;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.job.model.WIdentifiableElement;

/** Unloaded source which can be included into a Job file by its ID and visualized. */
public class WSourceReference extends WIdentifiableElement {

	/**
	 * A source known only by its ID. It can be stored and shown, but it cannot build graph
	 * elements.
	 */
	public WSourceReference() {
	}

	/**
	 * Handle logic for data flow generation in the graph. <br>
	 * First, add the source consumer component (e.g. {@link org.aldetec.component.DataGenerator}).<br>
	 * Then, add edge (or whole data flow) which will connect the consumer to the source producer.<br>
	 * At last, connect edge to the source consumer using {@link MEdge#connect(MComponent, int)}.<br>
	 *   
	 * @param sourceConsumer component in graph which receives source data. 
	 * @param metadataProvider metadata provider.
	 * @param contextUrl chained context URL. Used for resolving relative paths.
	 * @param stageNum job stage serial number.
	 * @param stepNum job step serial number.
	 */
	public void convert(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum) {
		// In this class convertToGraph always throws. WSource overrides convert and adds its
		// zero-limit handling.
		convertToGraph(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum);  
	}

	/**
	 * Handle logic for data flow generation in the graph. <br>
	 * First, add cache writer or reader depending on existing cache file.<br>
	 * Then, add edge (or whole data flow) which will connect the source writer (when no cache exists) to the consumer.<br>
	 * At last, connect edge to the source consumer using {@link MEdge#connect(MComponent, int)}.<br>
	 *   
	 * @param sourceConsumer component in graph which receives source data. 
	 * @param metadataProvider metadata provider.
	 * @param contextUrl chained context URL. Used for resolving relative paths.
	 * @param stageNum job stage serial number.
	 * @param stepNum job step serial number.
	 * @param sourceCacheProvider cache provider
	 */
	public void convertWithCache(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum, SourceCacheProvider sourceCacheProvider) {
		// Only subclasses that override convertToCachedGraph can succeed. In this class the call
		// always throws UnsupportedOperationException.
		convertToCachedGraph(sourceConsumer, metadataProvider, contextUrl, stageNum, stepNum, sourceCacheProvider);  
	}
		
	protected void convertToGraph(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum) {
		// Reached for any reference that has not been loaded. isLoaded() returning false marks
		// that case.
		throw new UnsupportedOperationException("Unloaded source cannot be converted to graph");
	}
	
	protected void convertToCachedGraph(MComponent sourceConsumer, WranglerMetadataProvider metadataProvider, String contextUrl, int stageNum, int stepNum, SourceCacheProvider sourceCacheProvider) {
		throw new UnsupportedOperationException("Unloaded source cannot be converted to graph");
	}
	
	/**
	 * Overridden to return true by WSource.
	 */
	public boolean isLoaded() {
		return false;
	}
}
