/*
 * Step that rounds its input column up by handing the expression ceil($column) to the inherited
 * convert helper.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WCeil extends AbstractTransformationStep {

    public static final String STEP_TYPE = "CEIL";

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        return convert(inputEdge, conversionContext, "ceil($" + inputColumnName + ")");
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        // Only the inherited transformation properties are read, because this step has no settings
        // of its own.
        WCeil step = new WCeil();
        fromProperties(step, properties);
        return step;
    }
}
