/*
 * Pads a column on the right by emitting an rpad call with a target length and a padding
 * character. Both settings are raw text, saved to and restored from properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Pads string on the right side with a character to a minimum length
 */
public class WRPad extends AbstractTransformationStep {

	public static final String STEP_TYPE = "RPAD";
	
	public static final String PROPERTY_LENGTH_NAME = "length";
	public static final String PROPERTY_PADDING_CHAR_NAME = "paddingChar";
	
	private String length;
	private String paddingChar;
	
	public void setLength(String length) {
		this.length = length;
	}
	
	public void setPaddingChar(String paddingChar) {
		this.paddingChar = paddingChar;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// For column code, length 8 and padding 0 this emits rpad($code, 8, '0'). The length goes
		// in unquoted as a number, while the padding goes inside single quotes as a character
		// literal.
		return convert(inputEdge, conversionContext, "rpad($" + inputColumnName + ", " + length + ", '" + paddingChar + "')");
	}
	
	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String,String> properties = super.toProperties();
		properties.put(PROPERTY_LENGTH_NAME, length);
		properties.put(PROPERTY_PADDING_CHAR_NAME, paddingChar);
		return properties;
	}
	
	public static WStep fromProperties(Map<String,String> properties) {
		WRPad step = new WRPad();
		// Shared column properties are restored first, then length and padding.
		fromProperties(step, properties);
		step.setLength(properties.get(PROPERTY_LENGTH_NAME));
		step.setPaddingChar(properties.get(PROPERTY_PADDING_CHAR_NAME));
		return step;
	}

}
