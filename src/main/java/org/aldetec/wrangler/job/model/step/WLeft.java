/*
 * Defines a step that takes a leading part of a column through a left() expression given to the
 * inherited convert; the character count is a raw string persisted next to the base transformation
 * properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WLeft extends AbstractTransformationStep {
	public static final String STEP_TYPE = "LEFT";
	
	public static final String PROPERTY_CHARCOUNT_NAME = "charCount";

	private String charCount;
	
	public void setCharCount(String charCount) {
		this.charCount = charCount;
	}

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge,
			JobModelConverter.ConversionContext conversionContext) {

		// With column title and count 3 this gives left($title, 3); the count is inserted
		// verbatim, so a null count appears as null.
		return convert(inputEdge, conversionContext, "left($" + inputColumnName + ", " + charCount + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}


	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_CHARCOUNT_NAME, charCount);
		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WLeft step = new WLeft();
		AbstractTransformationStep.fromProperties(step, properties);
		// Base properties are read first, then the step's own charCount key.
		step.setCharCount(properties.get(PROPERTY_CHARCOUNT_NAME));
		return step;
	}
	
}
