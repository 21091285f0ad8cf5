/*
 * Rewrites a column through a call to normalizeWhitespaces, using the shared convert helper. The
 * step has no settings of its own, so fromProperties restores only the shared column properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Step that normalizes whitespaces in the string
 */
public class WNormalizeWhitespaces extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "NORMALIZE_WHITESPACES";

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column name this emits normalizeWhitespaces($name).
		return convert(inputEdge, conversionContext, "normalizeWhitespaces($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WNormalizeWhitespaces step = new WNormalizeWhitespaces();
		fromProperties(step, properties);
		return step;
	}
	
}
