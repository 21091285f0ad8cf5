/*
 * Rewrites a column through a call to removeNonAscii, using the shared convert helper. The step
 * has no settings of its own, so fromProperties restores only the shared column properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Step that removes non-ascii characters
 */
public class WRemoveNonASCII extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "REMOVE_NON_ASCII";

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column title this emits removeNonAscii($title).
		return convert(inputEdge, conversionContext, "removeNonAscii($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WRemoveNonASCII step = new WRemoveNonASCII();
		fromProperties(step, properties);
		return step;
	}
	
}
