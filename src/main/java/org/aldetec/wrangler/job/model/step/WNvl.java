/*
 * Fills null values of a column with a constant. convertToGraph looks up the input field and turns
 * replaceValue into a constant of that field's type through StepUtils.createConstant. It then
 * picks the expression by type: date, boolean, long and decimal columns use plain nvl, all other
 * types also treat an empty value as null. The replacement is stored as raw text and saved and
 * restored as a property.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Step that replaces null values with given value. When input column is not of
 * date, boolean, long or decimal type then empty strings are replaced too.
 */
public class WNvl extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "NVL";
	
	public static final String PROPERTY_REPLACE_VALUE_NAME = "replaceValue";
	
	private String replaceValue;
	
	public void setReplaceValue(String replaceValue) {
		this.replaceValue = replaceValue;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
		if (inputField == null) {
			reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
		}
		MMetadataFieldType fieldType = inputField.getType();
		// The constant is built for the column's own type so both nvl arguments match; the
		// property name lets createConstant attach any error to replaceValue.
		String constant = StepUtils.createConstant(fieldType, replaceValue, this, PROPERTY_REPLACE_VALUE_NAME);
		
		switch (fieldType) {
		case DATE:
		case BOOLEAN:
		case LONG:
		case DECIMAL:
			// These types have no empty-string state, so only null needs replacing.
			return convert(inputEdge, conversionContext, "nvl($" + inputColumnName + ", " + constant + ")");
		// For a string column city the expression is nvl(length($city) == 0 ? null : $city,
		// constant), so an empty value is first turned into null and then replaced.
		default:
			// turn empty strings into nulls too
			return convert(inputEdge, conversionContext,
					"nvl(length($" + inputColumnName + ") == 0 ? null : $" + inputColumnName + ", " + constant + ")");
		}
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String,String> properties = super.toProperties();
		properties.put(PROPERTY_REPLACE_VALUE_NAME, replaceValue);
		return properties;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WNvl step = new WNvl();
		fromProperties(step, properties);
		// Shared column properties are restored before the replacement value.
		step.setReplaceValue(properties.get(PROPERTY_REPLACE_VALUE_NAME));
		return step;
	}

}
