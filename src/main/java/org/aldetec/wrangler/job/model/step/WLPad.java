/*
 * Defines a left-padding step whose length and padding character are held as raw strings, spliced
 * into an lpad() expression for the inherited convert, and saved or restored alongside the base
 * transformation properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WLPad extends AbstractTransformationStep {
	public static final String STEP_TYPE = "LPAD";
	
	public static final String PROPERTY_LENGTH_NAME = "length";
	public static final String PROPERTY_PADDING_CHAR_NAME = "paddingChar";

	/**
	 * Kept as text and inserted into the expression unchanged, so it must already be valid there;
	 * a null value appears as the word null.
	 */
	private String length;
	private String paddingChar;
	
	public void setLength(String length) {
		this.length = length;
	}

	public void setPaddingChar(String paddingChar) {
		this.paddingChar = paddingChar;
	}

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {

		// With column code, length 5 and padding char 0 this yields lpad($code, 5, '0'); the
		// padding char is wrapped in single quotes, the length is not.
		return convert(inputEdge, conversionContext, "lpad($" + inputColumnName + ", " + length + ", '" + paddingChar + "')");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// Starts from the base class map so the base properties are kept, then adds the two
		// padding keys.
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_LENGTH_NAME, length);
		mergedProperties.put(PROPERTY_PADDING_CHAR_NAME, paddingChar);
		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WLPad step = new WLPad();
		AbstractTransformationStep.fromProperties(step, properties);
		step.setLength(properties.get(PROPERTY_LENGTH_NAME));
		step.setPaddingChar(properties.get(PROPERTY_PADDING_CHAR_NAME));
		return step;
	}
	
}
