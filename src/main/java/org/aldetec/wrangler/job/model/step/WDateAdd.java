/*
 * Shifts a date column by a fixed amount of a time unit, building a null-guarded dateAdd
 * expression with a DATE result. Amount and unit are step settings that round-trip through
 * toProperties and fromProperties, the unit through Timeunit's serialize and deserialize.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.Timeunit;

public class WDateAdd extends AbstractTransformationStep {

	public static final String STEP_TYPE = "DATE_ADD";
	
	public static final String PROPERTY_AMOUNT_NAME = "amount";
	public static final String PROPERTY_TIME_UNIT_NAME = "timeUnit";

    /**
     * Kept as text and pasted into the expression unquoted, so it must read as a number in CTL:
     * amount "3" on column "d" gives dateAdd($d, 3, followed by the unit.
     */
    private String amount;
    private Timeunit timeUnit;
	
	public WDateAdd() {
		super();
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public void setTimeUnit(Timeunit timeUnit) {
		this.timeUnit = timeUnit;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // The isnull guard makes a null input yield null instead of calling dateAdd. timeUnit must
        // be set, since getCTLTimeUnit is called on it. The trailing true selects another overload
        // of the inherited convert; its meaning is defined there.
        return convert(inputEdge, conversionContext,
        		"isnull($" + inputColumnName + ") ? null : dateAdd($" + inputColumnName + ", " + amount  + ", " + timeUnit.getCTLTimeUnit() + ")",
        		MMetadataFieldType.DATE, true
        );
	}

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    @Override
    public SortedMap<String, String> toProperties() {
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_AMOUNT_NAME, amount);
        mergedProperties.put(PROPERTY_TIME_UNIT_NAME, Timeunit.serialize(timeUnit));
        return mergedProperties;
    }
    
    public static WStep fromProperties(Map<String, String> properties) {
    	WDateAdd step = new WDateAdd();
        fromProperties(step, properties);
        step.setAmount(properties.get(PROPERTY_AMOUNT_NAME));
        step.setTimeUnit(Timeunit.deserialize(properties.get(PROPERTY_TIME_UNIT_NAME)));
        return step;
    }

}
