/*
 * Step that shifts each date in the input column by random noise bounded by a DatetimeAmount. It
 * can optionally truncate the result through extractDate. The expression is built from the amount
 * and its unit and handed to the inherited convert helper as a DATE result. In preview mode a
 * random seed is initialized before the transform runs. The amount and the truncate flag are
 * stored alongside the inherited properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.DatetimeAmount;

public class WAddNoiseToDate extends AbstractTransformationStep {
    public static final String STEP_TYPE = "ADD_NOISE_TO_DATE";
    public static final String PROPERTY_NOISE_AMOUNT_NAME = "noiseAmount";
    public static final String PROPERTY_TRUNCATE_NAME = "truncate";

    private DatetimeAmount noiseAmount;
    /**
     * Selects the variant that wraps the noisy value in extractDate.
     */
    private boolean truncate;

    public void setNoiseAmount(DatetimeAmount noiseAmount) {
        this.noiseAmount = noiseAmount;
    }

    public void setTruncate(boolean truncate) {
        this.truncate = truncate;
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        if (truncate) {
            // The only difference between the branches is the extractDate wrapper. The amount and
            // unit text are placed into the call exactly as DatetimeAmount renders them.
            return convert(inputEdge, conversionContext,
                    "extractDate(addNoise($" + inputColumnName + ", " + noiseAmount.getTimeAmount() + ", " + noiseAmount.getCTLTimeUnit() + "))",
                    MMetadataFieldType.DATE, true);
        } else {
            return convert(inputEdge, conversionContext,
                    "addNoise($" + inputColumnName + ", " + noiseAmount.getTimeAmount() + ", " + noiseAmount.getCTLTimeUnit() + ")",
                    MMetadataFieldType.DATE, true);
        }
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    protected String getInitCode(JobModelConverter.ConversionContext conversionContext) {
        // Seed initialization is generated only in PREVIEW mode, and every other mode gets no init
        // code.
        if (conversionContext.getConversionMode() == JobModelConverter.ConversionMode.PREVIEW) {
            return WranglerCTLGenerator.initRandomSeed();
        }
        return "";
    }

    @Override
    public SortedMap<String, String> toProperties() {
        // Starts from the inherited properties so the input column settings are kept, then adds
        // this step's two keys.
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_NOISE_AMOUNT_NAME, DatetimeAmount.serialize(noiseAmount));
        mergedProperties.put(PROPERTY_TRUNCATE_NAME, Boolean.toString(truncate));
        return mergedProperties;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WAddNoiseToDate step = new WAddNoiseToDate();
        fromProperties(step, properties);
        step.setNoiseAmount(DatetimeAmount.deserialize(properties.get(PROPERTY_NOISE_AMOUNT_NAME)));
        // Boolean.valueOf treats a missing value or anything other than "true" (ignoring case) as
        // false.
        step.setTruncate(Boolean.valueOf(properties.get(PROPERTY_TRUNCATE_NAME)));
        return step;
    }
}
