package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;
import java.util.regex.PatternSyntaxException;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.RegexpPattern;

/**
 * Replace all occurrences of the regular expression with a given replacement string. 
 */
public class WReplace extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "REPLACE";
	public static final String PROPERTY_REGEX_NAME = "regex";
	public static final String PROPERTY_REPLACE_VALUE_NAME = "replaceValue";

	//see the property of the same name
	private RegexpPattern regex;
	
	//see the property of the same name
	private String replaceValue;
	
	public WReplace() {
	}
	
	public void setRegex(RegexpPattern regex) {
		this.regex = regex;
	}
	
	public void setReplaceValue(String replaceValue) {
		this.replaceValue = replaceValue;
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		String pattern = null;
		try {
			// An invalid expression throws PatternSyntaxException here, which is reported against
			// the regex property.
			pattern = regex.getPattern(); //check the correctness of the regular expression
		} catch (PatternSyntaxException e) {
			reportConversionError(
					"Invalid pattern",
					e,
					PROPERTY_REGEX_NAME);
		}
		
		// Both values are turned into CTL constants before being spliced in, giving e.g.
		// replace($name, <pattern constant>, <replacement constant>).
		pattern = StepUtils.createRegexConstant(pattern);
		String replacement = StepUtils.createConstant(MMetadataFieldType.STRING, replaceValue, this, PROPERTY_REPLACE_VALUE_NAME);
		
		return convert(inputEdge, conversionContext, "replace($" + inputColumnName + ", " + pattern + ", " + replacement + ")");
	}
	
	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// The inherited properties hold the common transformation settings; this step's two keys
		// are added on top of them.
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_REGEX_NAME, RegexpPattern.serialize(regex));
		mergedProperties.put(PROPERTY_REPLACE_VALUE_NAME, replaceValue);
		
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
		WReplace step = new WReplace();
		// The common transformation properties are restored first from the same map, mirroring
		// toProperties().
		AbstractTransformationStep.fromProperties(step, properties);
		step.setRegex(RegexpPattern.deserialize(properties.get(PROPERTY_REGEX_NAME)));
		step.setReplaceValue(properties.get(PROPERTY_REPLACE_VALUE_NAME));
		
		return step;
	}
}
