/*
 * Defines a step that passes a log10() expression over the input column to the inherited convert
 * with DECIMAL as the field type; it differs from the log() step only in that function name and
 * its STEP_TYPE.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WLogarithm10 extends AbstractTransformationStep {
	public static final String STEP_TYPE = "LOGARITHM10";
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {
		// For column ratio this yields log10($ratio).
		return convert(inputEdge, conversionContext, "log10($" + inputColumnName + ")", MMetadataFieldType.DECIMAL);
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WLogarithm10 step = new WLogarithm10();
		AbstractTransformationStep.fromProperties(step, properties);
		return step;
	}

}
