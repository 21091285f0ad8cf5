/*
 * Rewrites a column through a call to removeDiacritic, using the shared convert helper. The step
 * has no settings of its own, so fromProperties restores only the shared column properties and
 * nothing else.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Step that replaces diacritic characters with their equivalent in english
 * alphabet.
 */
public class WRemoveDiacritic extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "REMOVE_DIACRITIC";

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column surname this emits removeDiacritic($surname).
		return convert(inputEdge, conversionContext, "removeDiacritic($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WRemoveDiacritic step = new WRemoveDiacritic();
		fromProperties(step, properties);
		return step;
	}
	
}
