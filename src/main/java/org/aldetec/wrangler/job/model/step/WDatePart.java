/*
 * Extracts one part of a date column as a long by calling the CTL function named by the configured
 * PartOfDate with the column and the input field's timeZone property. The part is the only own
 * setting and is stored through PartOfDate serialize and deserialize, next to the inherited
 * properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.PartOfDate;

public class WDatePart extends AbstractTransformationStep {

    public static final String STEP_TYPE = "DATE_PART";
    
    public static final String PROPERTY_DATE_PART_NAME = "datePart";
    
    private PartOfDate part;
    
    public WDatePart() {
        super();
    }
    
    public void setDatePart(PartOfDate part) {
        this.part = part;
    }
    
    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
        if (inputField == null) {
            reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
        }
        // The time zone comes from the input field's own properties, not from a step setting.
        String timezone = inputField.getProperties().get("timeZone");
        // The time zone is wrapped in double quotes as is, so a missing property becomes "null".
        // Example: column "d" with timeZone "UTC" yields the part's function name followed by ($d,
        // "UTC").
        return convert(inputEdge, conversionContext, part.getCTLFunctionName() + "($" + inputColumnName + ", \"" + timezone + "\")", MMetadataFieldType.LONG);
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    @Override
    public SortedMap<String, String> toProperties() {
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_DATE_PART_NAME, PartOfDate.serialize(part));
        return mergedProperties;
    }
    
    public static WStep fromProperties(Map<String, String> properties) {
        WDatePart step = new WDatePart();
        fromProperties(step, properties);
        step.setDatePart(PartOfDate.deserialize(properties.get(PROPERTY_DATE_PART_NAME)));
        return step;
    }

}
