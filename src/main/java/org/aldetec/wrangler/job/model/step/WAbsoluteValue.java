/*
 * Step that outputs the absolute value of its input column by handing the expression abs($column)
 * to the inherited convert helper.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WAbsoluteValue extends AbstractTransformationStep {

    public static final String STEP_TYPE = "ABSOLUTE_VALUE";

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        return convert(inputEdge, conversionContext, "abs($" + inputColumnName + ")");
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        // Only the inherited transformation properties are read, because this step has no settings
        // of its own.
        WAbsoluteValue step = new WAbsoluteValue();
        fromProperties(step, properties);
        return step;
    }
}
