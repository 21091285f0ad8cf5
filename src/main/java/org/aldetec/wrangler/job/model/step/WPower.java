/*
 * Raises a numeric column to a fixed power. convertToGraph picks an integer or a decimal form from
 * the column type and from whether the power text contains a dot. power is raw text pasted into
 * the expression and saved and restored as a property.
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
 * Computes value to power of given number
 */
public class WPower extends AbstractTransformationStep {

	public static final String STEP_TYPE = "POWER";
	
	public static final String PROPERTY_POWER_NAME = "power";
	
	/**
	 * Kept as text; only its literal form decides between the integer and decimal paths.
	 */
	private String power;
	
	public void setPower(String power) {
		this.power = power;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		MMetadataField inputField = inputEdge.getMetadata().getField(inputColumnName);
		if (inputField == null) {
			reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", "inputColumnName");
		}
		
		// A LONG column n with power "3" gives double2long(pow($n, 3)) typed LONG. Power "0.5", or
		// any column that is not LONG, gives pow(decimal2double($n), decimal2double(0.5)) typed
		// DECIMAL.
		if (inputField.getType() == MMetadataFieldType.LONG && !power.contains(".")) {
			return convert(inputEdge, conversionContext, "double2long(pow($"
					+ inputColumnName + ", " + power + "))",
					MMetadataFieldType.LONG);
		} else {
			return convert(inputEdge, conversionContext, "pow(decimal2double($"
					+ inputColumnName + "), decimal2double(" + power + "))",
					MMetadataFieldType.DECIMAL); 
		}
	}
	
	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String,String> properties = super.toProperties();
		properties.put(PROPERTY_POWER_NAME, power);
		return properties;
	}
	
	public static WStep fromProperties(Map<String,String> properties) {
		WPower step = new WPower();
		fromProperties(step, properties);
		step.setPower(properties.get(PROPERTY_POWER_NAME));
		return step;
	}
	
}
