/*
 * Defines a step whose conversion delegates to the inherited convert with a floor() expression
 * over the input column; restoring from properties needs only the base transformation properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WFloor extends AbstractTransformationStep {
	public static final String STEP_TYPE = "FLOOR";
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {
		// The three-argument convert is used, so no field type is given; for column amount this
		// yields floor($amount).
		return convert(inputEdge, conversionContext, "floor($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WFloor step = new WFloor();
		AbstractTransformationStep.fromProperties(step, properties);
		return step;
	}

}
