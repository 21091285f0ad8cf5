/*
 * Rewrites a column through a call to removeNonPrintable, using the shared convert helper. The
 * step has no settings of its own, so fromProperties restores only the shared column properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Step that removes all non-printable characters
 */
public class WRemoveNonPrintable extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "REMOVE_NON_PRINTABLE";

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column note this emits removeNonPrintable($note).
		return convert(inputEdge, conversionContext, "removeNonPrintable($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WRemoveNonPrintable step = new WRemoveNonPrintable();
		fromProperties(step, properties);
		return step;
	}
	
}
