/*
 * Replaces a numeric column with the remainder after dividing it by a fixed divisor. The shared
 * convert helper emits the expression and declares a LONG result. The divisor is kept as raw text
 * and saved and restored as a property.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Replaces value with remainder after division by given number 
 */
public class WModulus extends AbstractTransformationStep {

	public static final String STEP_TYPE = "MODULUS";
	
	public static final String PROPERTY_DIVISOR_NAME = "divisor";
	
	/**
	 * Pasted verbatim into the generated expression, so it must be a valid numeric literal there.
	 */
	private String divisor;
	
	public void setDivisor(String divisor) {
		this.divisor = divisor;
	}
	
	/**
	 * For column qty and divisor 7 the expression is $qty != null ? $qty % 7 : null, so nulls pass
	 * through.
	 */
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// Columns with values null are allowed and resulting value is also null
		return convert(inputEdge, conversionContext, "$" + inputColumnName + " != null ? "
				+ "$" + inputColumnName + " % " + divisor + " : null",
				MMetadataFieldType.LONG);
	}
	
	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String,String> properties = super.toProperties();
		properties.put(PROPERTY_DIVISOR_NAME, divisor);
		return properties;
	}
	
	public static WStep fromProperties(Map<String,String> properties) {
		WModulus step = new WModulus();
		fromProperties(step, properties);
		step.setDivisor(properties.get(PROPERTY_DIVISOR_NAME));
		return step;
	}
	
}
