/*
 * Wraps the inherited input column in a CTL square-root expression and passes it, typed DECIMAL,
 * to the inherited convert helper.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

public class WSqrt extends AbstractTransformationStep {

    public static final String STEP_TYPE = "SQRT";

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
        // A column named price gives sqrt($price).
        return convert(inputEdge, conversionContext, "sqrt($" + inputColumnName + ")", MMetadataFieldType.DECIMAL);
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    /**
     * WStep.fromProperties looks this method up by reflection with a single Map parameter, so its
     * signature must stay as it is.
     */
    public static WStep fromProperties(Map<String, String> properties) {
        WSqrt step = new WSqrt();
        AbstractTransformationStep.fromProperties(step, properties);
        return step;
    }

}
