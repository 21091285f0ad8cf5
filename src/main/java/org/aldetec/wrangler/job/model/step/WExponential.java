/*
 * Defines a step that hands the inherited convert an exp() expression over the step's input
 * column, with DECIMAL as the field type; fromProperties restores it from the base transformation
 * properties alone.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WExponential extends AbstractTransformationStep {
	public static final String STEP_TYPE = "EXPONENTIAL";
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {
		// For an input column named price the expression is exp($price).
		return convert(inputEdge, conversionContext, "exp($" + inputColumnName + ")", MMetadataFieldType.DECIMAL);
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WExponential step = new WExponential();
		AbstractTransformationStep.fromProperties(step, properties);
		return step;
	}

}
