/*
 * Defines a step whose conversion wraps the input column in a getAlphanumericChars() call and
 * hands that expression to the inherited convert; it has no extra properties, so fromProperties
 * restores only the base ones.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WGetAlphanumericChars extends AbstractTransformationStep {
	public static final String STEP_TYPE = "GET_ALPHANUMERIC_CHARS";
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {

		// For an input column named name this yields getAlphanumericChars($name).
		return convert(inputEdge, conversionContext, "getAlphanumericChars($" + inputColumnName + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WGetAlphanumericChars step = new WGetAlphanumericChars();
		AbstractTransformationStep.fromProperties(step, properties);
		return step;
	}

}
