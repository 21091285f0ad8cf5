/*
 * Wraps the inherited input column in a CTL trim call and passes it to the inherited convert
 * helper, without the field-type argument that WSqrt and WTruncate supply.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

public class WTrim extends AbstractTransformationStep {

    public static final String STEP_TYPE = "TRIM";

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
        // A column named city gives trim($city).
        return convert(inputEdge, conversionContext, "trim($" + inputColumnName + ")");
    }

    @Override
	public String getType() {
        return STEP_TYPE;
    }

    /**
     * Kept static with a single Map parameter for the reflective lookup in WStep.fromProperties.
     */
    public static WStep fromProperties(Map<String, String> properties) {
        WTrim step = new WTrim();
        AbstractTransformationStep.fromProperties(step, properties);
        return step;
    }

}
