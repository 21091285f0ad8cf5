/*
 * Defines a step that wraps the input column in a lowerCase() expression and hands it to the
 * inherited convert without a field type; it has no properties beyond the base transformation
 * ones.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WLowercase extends AbstractTransformationStep {
	public static final String STEP_TYPE = "LOWERCASE";
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {
		// For column city this yields lowerCase($city).
		return convert(inputEdge, conversionContext, "lowerCase($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WLowercase step = new WLowercase();
		AbstractTransformationStep.fromProperties(step, properties);
		return step;
	}

}
