/*
 * Builds a step that turns a decimal or string column into a long column by building CTL
 * expression text and handing it to the inherited convert helper. convertToGraph picks the
 * expression from the input field's type. modifyTransformCode adds the inherited error-fixing type
 * conversion, but only for non-string inputs. toProperties and fromProperties carry format and
 * locale through a string map so a saved step can be rebuilt.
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

public class WConvert2Int extends AbstractErrorFixingStep {

    public static final String STEP_TYPE = "CONVERT_TO_INTEGER";

    public static final String PROPERTY_FORMAT_NAME = "format";
    public static final String PROPERTY_LOCALE_NAME = "locale";

    /**
     * Optional parse pattern for string input; when it is empty the one-argument str2long form is
     * used and locale is not consulted at all.
     */
    private String format;
    /**
     * Passed only together with a non-empty format; a null value is turned into the text "null" by
     * String.valueOf before being made a constant.
     */
    private String locale;

    public WConvert2Int() {
        super();
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
        if (inputField == null) {
            reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
        }

        // Only DECIMAL and STRING inputs are handled. Any other type falls to default, which
        // reports an error against the inputColumnName property and returns null. Example: a
        // DECIMAL column "price" yields decimal2long($price).
        switch (inputField.getType()) {
        case DECIMAL:
            return convert(inputEdge, conversionContext, "decimal2long($" + inputColumnName + ")", MMetadataFieldType.LONG);
        case STRING:
            // With format "#,##0" and locale "en" on column "qty", the three-argument form is
            // built: str2long($qty, then the two settings as string constants from
            // StepUtils.createConstant.
            if (StringUtils.isEmpty(format)) {
                return convert(inputEdge, conversionContext, "str2long($" + inputColumnName + ")", MMetadataFieldType.LONG);
            } else {
                return convert(inputEdge, conversionContext, "str2long($" + inputColumnName + ", "
                        + StepUtils.createConstant(MMetadataFieldType.STRING, format) + ", "
                        + StepUtils.createConstant(MMetadataFieldType.STRING, String.valueOf(locale)) + ")", MMetadataFieldType.LONG);
            }
        default:
            reportConversionError("Invalid data type of input column: " + inputField.getType(), "inputColumnName");
            return null;
        }
    }
    
    @Override
    protected void modifyTransformCode(CLVFStart start, String targetFieldName, MMetadata inputMetadata) {
        // STRING inputs skip the injection here; the other types get error fixing with LONG as the
        // target type.
        if (inputMetadata.getField(inputColumnName).getType() != MMetadataFieldType.STRING) {
            WranglerCTLGenerator.injectErrorFixingByTypeConversion(start, inputColumnName, MMetadataFieldType.LONG, targetFieldName);
        }
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        SortedMap<String, String> mergedProperties = super.toProperties();
        // Null format or locale is stored as is; fromProperties reads it back with get, which also
        // yields null for a missing key.
        mergedProperties.put(PROPERTY_FORMAT_NAME, format);
        mergedProperties.put(PROPERTY_LOCALE_NAME, locale);
        return mergedProperties;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WConvert2Int step = new WConvert2Int();
        step.setFormat(properties.get(PROPERTY_FORMAT_NAME));
        step.setLocale(properties.get(PROPERTY_LOCALE_NAME));
        // Own settings are set first, then the inherited fromProperties restores the shared ones.
        fromProperties(step, properties);
        return step;
    }

}
