/*
 * Computes the difference between the input date column and a second column in a chosen time unit,
 * producing a long column. The second column is looked up in the incoming metadata and reported to
 * the usage tracker, then a dateDiff expression guarded by isnull on the first column goes to the
 * inherited convert helper. The second column name and the unit round-trip through the property
 * map.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.Timeunit;

public class WDateDiff extends AbstractTransformationStep {

	public static final String STEP_TYPE = "DATE_DIFF";
	
	public static final String PROPERTY_SECOND_COLUMN_NAME = "secondColumnName";
	public static final String PROPERTY_TIME_UNIT_NAME = "timeUnit";

    private String secondColumnName;
    private Timeunit timeUnit;
	
	public WDateDiff() {
		super();
	}

    public void setSecondColumnName(String secondColumnName) {
        this.secondColumnName = secondColumnName;
    }

	public void setTimeUnit(Timeunit timeUnit) {
		this.timeUnit = timeUnit;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // Resolved against the metadata of the incoming edge, so the column must exist at this
        // point of the pipeline; a missing one is reported against the secondColumnName property.
        MMetadataField secondField = inputEdge.getMetadata().getField(secondColumnName);
        if (secondField == null) {
            reportConversionError("Column " + StringUtils.apostrophe(secondColumnName) + " doesn't exist", PROPERTY_SECOND_COLUMN_NAME);
        }
        // Reports the second column to the usage tracker; the expression below refers to it only
        // by name.
        conversionContext.getUsageTracker().reportUsedInputColumn(this, secondField);
        // Only the first column is tested for null. Example: columns "start" and "end" give
        // isnull($start) ? null : dateDiff($start, $end, followed by the unit and a closing
        // bracket.
        return convert(inputEdge, conversionContext,
        		"isnull($" + inputColumnName + ") ? null : dateDiff($"  + inputColumnName + ", $" + secondColumnName +  "," + timeUnit.getCTLTimeUnit() + ")",
        		MMetadataFieldType.LONG
        );
	}

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    @Override
    public SortedMap<String, String> toProperties() {
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_SECOND_COLUMN_NAME, secondColumnName);
        mergedProperties.put(PROPERTY_TIME_UNIT_NAME, Timeunit.serialize(timeUnit));
        return mergedProperties;
    }
    
    public static WStep fromProperties(Map<String, String> properties) {
    	WDateDiff step = new WDateDiff();
        fromProperties(step, properties);
        step.setSecondColumnName(properties.get(PROPERTY_SECOND_COLUMN_NAME));
        step.setTimeUnit(Timeunit.deserialize(properties.get(PROPERTY_TIME_UNIT_NAME)));
        return step;
    }

}
