/*
 * Rounds the input column by building a CTL round() expression and passing it to the shared
 * convert method of AbstractTransformationStep. The precision is kept as text and is saved next to
 * the base class properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Rounds the value with the specified precision.
 */
public class WRound extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "ROUND";
	public static final String PROPERTY_PRECISION_NAME = "precision";
	
	//precision of the rounding
	private String precision;
	
	public WRound() {
	}
	
	public void setPrecision(String precision) {
		this.precision = precision;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// The precision text is inserted verbatim; for example, column price with precision "2"
		// gives "round($price, 2)".
		return convert(inputEdge, conversionContext, "round($" + inputColumnName + ", " + precision + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// The base class properties are collected first, and the precision is added to them.
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_PRECISION_NAME, precision);
		
		return mergedProperties;				
	}
	
	/**
	 * Deserializes the step from the properties.
	 * 
	 * @param properties
	 *            the properties
	 * @return the step instance
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WRound step = new WRound();
		// The base class fields are restored before the precision.
		AbstractTransformationStep.fromProperties(step, properties);
		step.setPrecision(properties.get(PROPERTY_PRECISION_NAME));
				
		return step;
	}
}
