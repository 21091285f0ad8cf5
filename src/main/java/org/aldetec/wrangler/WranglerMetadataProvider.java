package org.aldetec.wrangler;

import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.job.model.source.WSource;

/**
 * Supplies the metadata of job sources. Implemented by the caller of the library.
 */
public interface WranglerMetadataProvider {

	/**
	 * Returns fresh metadata of the given source, created for the given graph but not yet added to it.
	 * 
	 * @param source source whose metadata is detected
	 * @param graph graph the metadata is created for
	 * @param contextUrl context URL used to resolve relative source paths
	 * @return typed metadata without internal fields
	 */
	public MMetadata autodetectMetadataForGraph(WSource source, MGraph graph, String contextUrl);

}
