/*
 * Converts a LONG or STRING column to DECIMAL. Longs are cast directly. Strings are parsed with
 * str2decimal, using a format and locale when a format is set. Other types are reported as
 * invalid. As an error-fixing step it also injects type-conversion error fixing into the generated
 * transform for non-string inputs. The format and locale are stored alongside the inherited
 * properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WConvert2Decimal extends AbstractErrorFixingStep {
    public static final String STEP_TYPE = "CONVERT_TO_DECIMAL";
    public static final String PROPERTY_FORMAT_NAME = "format";
    public static final String PROPERTY_LOCALE_NAME = "locale";

    private String format;
    private String locale;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // input type should be LONG or STRING
        MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
        if (inputField == null) {
            this.reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
        }
        switch (inputField.getType()) {
        case LONG:
            return convert(inputEdge, conversionContext, "cast($" + inputColumnName + ", decimal)", MMetadataFieldType.DECIMAL);
        case STRING:
            // An empty or missing format selects the one-argument str2decimal. Otherwise the
            // format and locale become quoted string literals through StepUtils.createConstant.
            if (StringUtils.isEmpty(format)) {
                return convert(inputEdge, conversionContext, "str2decimal($" + inputColumnName + ")", MMetadataFieldType.DECIMAL);
            } else {
                return convert(inputEdge, conversionContext, "str2decimal($" + inputColumnName + ", "
                        + StepUtils.createConstant(MMetadataFieldType.STRING, format) + ", "
                        + StepUtils.createConstant(MMetadataFieldType.STRING, String.valueOf(locale)) + ")", MMetadataFieldType.DECIMAL);
            }
        default:
            reportConversionError("Invalid data type of input column: " + inputField.getType(), "inputColumnName");
            return null;
        }
    }

    @Override
    protected void modifyTransformCode(CLVFStart start, String targetFieldName, MMetadata inputMetadata) {
        // Error fixing is injected only when the input is not STRING, which in practice means the
        // LONG cast path.
        if (inputMetadata.getField(inputColumnName).getType() != MMetadataFieldType.STRING) {
            WranglerCTLGenerator.injectErrorFixingByTypeConversion(start, inputColumnName, MMetadataFieldType.DECIMAL, targetFieldName);
        }
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        // Keeps the inherited properties and adds format and locale, which may be null if never
        // set.
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_FORMAT_NAME, format);
        mergedProperties.put(PROPERTY_LOCALE_NAME, locale);
        return mergedProperties;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WConvert2Decimal step = new WConvert2Decimal();
        step.setFormat(properties.get(PROPERTY_FORMAT_NAME));
        step.setLocale(properties.get(PROPERTY_LOCALE_NAME));
        fromProperties(step, properties);
        return step;
    }
}
