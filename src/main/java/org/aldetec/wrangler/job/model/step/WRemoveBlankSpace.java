/*
 * Rewrites a column through a call to removeBlankSpace, using the shared convert helper. The step
 * has no settings of its own, so fromProperties restores only the shared column properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Step that removes all blank space in the string
 */
public class WRemoveBlankSpace extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "REMOVE_BLANK_SPACE";

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column phone this emits removeBlankSpace($phone).
		return convert(inputEdge, conversionContext, "removeBlankSpace($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WRemoveBlankSpace step = new WRemoveBlankSpace();
		fromProperties(step, properties);
		return step;
	}
	
}
