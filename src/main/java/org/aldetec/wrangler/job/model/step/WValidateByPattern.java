/*
 * Models a validation step that checks one input column against a regular expression. The pattern
 * is held as a RegexpPattern and is written to and read from the properties map with its serialize
 * and deserialize methods, next to the error message and the parent's settings. getTransformCode
 * takes the pattern text, reports a syntax error against the pattern property, and passes the
 * column, pattern, message and acceptEmpty flag to WranglerCTLGenerator.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;
import java.util.regex.PatternSyntaxException;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.job.model.step.property.RegexpPattern;

public class WValidateByPattern extends AbstractValidationStep {

	public final static String STEP_TYPE = "VALIDATE_BY_PATTERN";

	public final static String PROPERTY_REGEXP_PATTERN = "pattern";
	public final static String PROPERTY_ERROR_MESSAGE = "errorMessage";

	private RegexpPattern pattern;
	private String errorMessage;

	public void setPattern(RegexpPattern pattern) {
		this.pattern = pattern;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	protected String getTransformCode(MMetadata inputMetadata) {
		String patternValue = null;
		// getPattern can throw PatternSyntaxException, which is reported against the pattern
		// property; patternValue then stays null.
		try {
			patternValue = this.pattern.getPattern();
		} catch (PatternSyntaxException e) {
			reportConversionError("Invalid pattern", e, PROPERTY_REGEXP_PATTERN);
		}

		// the CTL transform code will be constructed now from the input properties
		return WranglerCTLGenerator.validateByPatternTransform(
				this.inputColumnName,
				patternValue,
				this.errorMessage,
				this.acceptEmpty,
				StepContext.of(this, inputMetadata));
	}

	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_REGEXP_PATTERN, RegexpPattern.serialize(pattern));
		mergedProperties.put(PROPERTY_ERROR_MESSAGE, errorMessage);

		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WValidateByPattern step = new WValidateByPattern();
		// The parent fills the shared validation settings first, and this step's own keys are read
		// afterwards.
		AbstractValidationStep.fromProperties(step, properties);

		step.setPattern(RegexpPattern.deserialize(properties.get(PROPERTY_REGEXP_PATTERN)));
		step.setErrorMessage(properties.get(PROPERTY_ERROR_MESSAGE));

		return step;
	}
}
