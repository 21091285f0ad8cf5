/*
 * Converts the inherited input column with the CTL function decimal2long and passes the
 * expression, typed LONG, to the inherited convert helper.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

public class WTruncate extends AbstractTransformationStep {

    public static final String STEP_TYPE = "TRUNCATE";

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
        // A column named amount gives decimal2long($amount).
        return convert(inputEdge, conversionContext, "decimal2long($" + inputColumnName + ")", MMetadataFieldType.LONG);
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    /**
     * WStep.fromProperties invokes this by reflection through its Map signature, so the signature
     * must stay unchanged.
     */
    public static WStep fromProperties(Map<String, String> properties) {
        WTruncate step = new WTruncate();
        AbstractTransformationStep.fromProperties(step, properties);
        return step;
    }

}
