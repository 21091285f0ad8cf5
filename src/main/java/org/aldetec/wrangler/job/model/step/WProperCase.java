/*
 * Rewrites a column through a call to properCase, using the shared convert helper. There are no
 * settings of its own, so only the shared column properties are saved and restored.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Converts first letter of every word to upper case
 */
public class WProperCase extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "PROPERCASE";
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column name this emits properCase($name).
		return convert(inputEdge, conversionContext, "properCase($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WProperCase step = new WProperCase();
		fromProperties(step, properties);
		return step;
	}

}
