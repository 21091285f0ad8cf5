/*
 * Builds a noise expression for a LONG or DECIMAL column and hands it to the inherited convert
 * helper with the type unchanged. It first checks that the column exists and that the noise amount
 * is valid, reporting problems on the matching property. DECIMAL results are rounded to the
 * fraction digits of the column's number format. In preview mode a random seed is initialized
 * first. The noise amount is serialized with ConstOrPercent.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.formatter.NumericFormatterFactory;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.ConstOrPercent;

/**
 * Step adds noise to a numeric column. Both constant and percentage noise values are supported.
 */
public class WAddNoiseToNumber extends AbstractTransformationStep {
    public static final String STEP_TYPE = "ADD_NOISE_TO_NUMBER";
    public static final String PROPERTY_NOISE_AMOUNT = "noiseAmount";

    /**
     * Either a constant bound or a percentage of each cell's value, depending on its value type.
     */
    private ConstOrPercent noiseAmount;

    public void setNoiseAmount(ConstOrPercent noiseAmount) {
        this.noiseAmount = noiseAmount;
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // input type should be LONG or DECIMAL
        String addNoiseExpression;
        MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
        if (inputField == null) {
            this.reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
        }
        try {
            // A rejected amount is reported against the noiseAmount property using the validator's
            // own message.
            noiseAmount.checkValue();
        } catch (IllegalArgumentException e) {
            this.reportConversionError(e.getMessage(), PROPERTY_NOISE_AMOUNT);
        }
        // Only LONG and DECIMAL columns get an expression. Any other type is reported as an
        // invalid input type.
        switch (inputField.getType()) {
        case LONG:
            if (noiseAmount.getValueType() == ConstOrPercent.Type.PERCENTAGE) {
                // noise amount is a percentage -> round(abs(noiseType) / 100 * value)
                addNoiseExpression = "addNoise($" + inputColumnName + ", round(abs(" + noiseAmount.getValue() + ") / 100.0 * $" + inputColumnName + "))";
            } else {
                // noise amount is a constant -> addNoise(value, noiseType)
                addNoiseExpression = "addNoise($" + inputColumnName + ", round(" + noiseAmount.getValue() + "))";
            }

            // The null guard keeps empty cells null instead of passing them to addNoise.
            return convert(inputEdge, conversionContext,
                    "$" + inputColumnName + " != null ? " + addNoiseExpression + " : null",
                    MMetadataFieldType.LONG);
        case DECIMAL:
            if (noiseAmount.getValueType() == ConstOrPercent.Type.PERCENTAGE) {
                // noise amount is a percentage -> value + abs(noiseType) / 100 * value
                addNoiseExpression = "addNoise($" + inputColumnName + ", abs(" + noiseAmount.getValue() + "D) / 100.0D * $" + inputColumnName + ")";
            } else {
                // noise amount is a constant -> addNoise(value, noiseType)
                addNoiseExpression = "addNoise($" + inputColumnName + ", " + noiseAmount.getValue() + ")";
            }

            // The column's format and locale decide how many fraction digits the noisy value may
            // keep.
            String format = inputField.getProperties().get("format");
            String locale = inputField.getProperties().get("locale");

            int maxDecimalDigits = NumericFormatterFactory.createNumberFormatter(format, locale).getMaximumFractionDigits();

            // For example a format allowing two fraction digits produces round(addNoise(...), 2),
            // so noise never adds digits the format would not show.
            return convert(inputEdge, conversionContext,
                    "$" + inputColumnName + " != null ? round(" + addNoiseExpression + ", " + maxDecimalDigits + ")" + " : null"
                    , MMetadataFieldType.DECIMAL);
        default:
            reportConversionError("Invalid data type of input column: " + inputField.getType(), "inputColumnName");
            return null;
        }
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    protected String getInitCode(JobModelConverter.ConversionContext conversionContext) {
        // CTL random seed must be initialized only for shown preview data.
        if (conversionContext.getConversionMode() == JobModelConverter.ConversionMode.PREVIEW) {
            return WranglerCTLGenerator.initRandomSeed();
        }
        return "";
    }

    @Override
    public SortedMap<String, String> toProperties() {
        // Keeps the inherited properties and adds the serialized noise amount.
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_NOISE_AMOUNT, ConstOrPercent.serialize(noiseAmount));
        return mergedProperties;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WAddNoiseToNumber step = new WAddNoiseToNumber();
        fromProperties(step, properties);
        step.setNoiseAmount(ConstOrPercent.deserialize(properties.get(PROPERTY_NOISE_AMOUNT)));
        return step;
    }
}
