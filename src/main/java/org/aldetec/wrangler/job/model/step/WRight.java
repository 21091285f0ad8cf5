package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Returns the characters from the right side as defined by charCount of
 * expression.
 */
public class WRight extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "RIGHT";
	public static final String PROPERTY_CHARCOUNT_NAME = "charCount";
	
	//number of characters to keep from the right
	private String charCount;
	
	public WRight() {
	}
	
	/**
	 * The count is kept as text and spliced into the code unchanged, so it is not checked here.
	 * Example: column "code" with charCount "3" gives right($code, 3).
	 */
	public void setCharCount(String charcount) {
		this.charCount = charcount;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		return convert(inputEdge, conversionContext, 
				"right($" + inputColumnName + ", " + charCount + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// The common transformation properties come from the superclass; only charCount is added.
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_CHARCOUNT_NAME, charCount);
		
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
		WRight step = new WRight();
		AbstractTransformationStep.fromProperties(step, properties);
		step.setCharCount(properties.get(PROPERTY_CHARCOUNT_NAME));
				
		return step;
	}
}
