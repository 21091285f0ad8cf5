/*
 * Wraps the inputColumnName column in a long2date CTL call and passes it to the inherited convert
 * helper with DATE as the output type. The step has no settings of its own, so fromProperties only
 * restores the inherited ones.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WConvertInt2Date extends AbstractTransformationStep {

    public static final String STEP_TYPE = "INTEGER_TO_DATE";

    public WConvertInt2Date() {
        super();
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // Example: column "ts" yields the expression long2date($ts).
        return convert(inputEdge, conversionContext, "long2date($" + inputColumnName + ")", MMetadataFieldType.DATE);
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WConvertInt2Date step = new WConvertInt2Date();
        fromProperties(step, properties);
        return step;
    }

}
