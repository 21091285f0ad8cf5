/*
 * Builds a step that renders a date, long, decimal or boolean column as a string column. The CTL
 * function is chosen by the input type, and format, locale and time zone come from the input
 * field's own properties rather than from step settings. Every input type goes through the
 * error-fixing injection with STRING as the target, and only the inherited properties are saved,
 * since the step has no state of its own.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WConvert2String extends AbstractErrorFixingStep {

    public static final String STEP_TYPE = "CONVERT_TO_STRING";

    public WConvert2String() {
        super();
    }

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
        if (inputField == null) {
            reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
        }

        // Example: a DATE column "d" whose properties hold format "yyyy-MM-dd", locale "en" and
        // timeZone "UTC" gives date2str($d, "yyyy-MM-dd", "en", "UTC"). Values are wrapped in
        // double quotes directly, without StepUtils.createConstant, so a missing locale or
        // timeZone appears as the text "null".
        switch (inputField.getType()) {
            case DATE:
                String format = inputField.getProperties().get("format");
                String locale = inputField.getProperties().get("locale");
                String timezone = inputField.getProperties().get("timeZone");
                return convert(inputEdge, conversionContext, "date2str($" + inputColumnName + ", \"" + format + "\", \"" + locale + "\", \"" + timezone + "\")", MMetadataFieldType.STRING);
            // LONG and DECIMAL share one branch that reuses the format and locale variables
            // declared in the DATE case, which compiles because all cases share one scope; no time
            // zone is passed to num2str.
            case LONG:
            case DECIMAL:
                format = inputField.getProperties().get("format");
                locale = inputField.getProperties().get("locale");
                return convert(inputEdge, conversionContext, "num2str($" + inputColumnName + ", \"" + format.toString() + "\", \"" + locale + "\")", MMetadataFieldType.STRING);
            case BOOLEAN:
                return convert(inputEdge, conversionContext, "toString($" + inputColumnName + ")", MMetadataFieldType.STRING);
            // BOOLEAN is the last supported type; any other type reports an error on the
            // inputColumnName property and returns null.
            default:
                reportConversionError("Invalid data type of input column: " + inputField.getType(), "inputColumnName");
                return null;
                
        }
    }

    @Override
    protected void modifyTransformCode(CLVFStart start, String targetFieldName, MMetadata inputMetadata) {
        // Injected for every input type, unlike the integer conversion which skips string inputs.
        WranglerCTLGenerator.injectErrorFixingByTypeConversion(start, inputColumnName, MMetadataFieldType.STRING, targetFieldName);
        
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WConvert2String step = new WConvert2String();
        fromProperties(step, properties);
        return step;
    }

}
