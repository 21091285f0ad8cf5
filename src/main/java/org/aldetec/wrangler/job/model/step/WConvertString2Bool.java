/*
 * Turns a string column into a boolean column by building one CTL expression for the inherited
 * convert helper. The step has no settings of its own, so only inherited properties are saved and
 * restored.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WConvertString2Bool extends AbstractTransformationStep {

    public static final String STEP_TYPE = "STRING_TO_BOOLEAN";

    public WConvertString2Bool() {
        super();
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // Calls apply innermost first: trim, then lowerCase, then str2bool, so " TRUE " reaches
        // str2bool as "true".
        return convert(inputEdge, conversionContext, "str2bool(lowerCase(trim($" + inputColumnName + ")))", MMetadataFieldType.BOOLEAN);
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    public static WStep fromProperties(Map<String, String> properties) {
        WConvertString2Bool step = new WConvertString2Bool();
        fromProperties(step, properties);
        return step;
    }

}
