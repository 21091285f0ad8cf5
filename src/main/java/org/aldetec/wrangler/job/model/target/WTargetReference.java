/*
 * Stands for a target that has not been loaded: it reports itself as unloaded and refuses graph
 * conversion.
 */
package org.aldetec.wrangler.job.model.target;

import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.WIdentifiableElement;

public class WTargetReference extends WIdentifiableElement {

	@Override
	public void convert(MComponent subgraphOutput, String contextUrl, JobModelConverter.ConversionMode mode) {
		// Always throws, whatever component, URL or mode is passed.
		throw new UnsupportedOperationException("Unloaded target cannot be converted to graph");
	}

	@Override
	public boolean isLoaded() {
		return false;
	}
}
