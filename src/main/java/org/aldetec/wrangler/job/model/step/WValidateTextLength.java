/*
 * Models a validation step that checks the length of text in one input column against an optional
 * minimum and maximum. Both bounds are kept as the raw strings from the properties map and are
 * converted only in getTransformCode. That method first checks the order of the bounds, then
 * passes them as ints, with the error message and the acceptEmpty flag, to WranglerCTLGenerator.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;

public class WValidateTextLength extends AbstractValidationStep {

	public final static String STEP_TYPE = "VALIDATE_TEXT_LENGTH";

	public final static String PROPERTY_MIN_LENGTH = "minLength";
	public final static String PROPERTY_MAX_LENGTH = "maxLength";
	public final static String PROPERTY_ERROR_MESSAGE = "errorMessage";

	private String minLength;
	private String maxLength;
	private String errorMessage;

	public void setMinLength(String minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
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
		// The bounds are checked before code generation, so reversed bounds are reported before
		// any transform code is built.
		checkMinMax();

		return WranglerCTLGenerator.validateTextLengthTransform(
				this.inputColumnName,
				getIntValue(this.minLength),
				getIntValue(this.maxLength),
				this.errorMessage,
				this.acceptEmpty,
				StepContext.of(this, inputMetadata));
	}

	/**
	 * A missing maximum becomes -1, which skips the check. A missing minimum becomes -1, which
	 * never exceeds a set maximum. With min "10" and max "5", 10 > 5, so an error is reported.
	 */
	private void checkMinMax() {
		int max = getIntValue(maxLength);
		if (max > -1) {
			if (getIntValue(minLength) > max) {
				reportConversionError("Minimum length is greater than maximum", null);
			}
		}
	}

	private int getIntValue(String strValue) {
		// Null or empty text maps to -1, which checkMinMax treats as an unset bound. Any other
		// text goes to Integer.parseInt, which throws NumberFormatException for non-numeric text
		// such as "ten".
		return (strValue == null || strValue.length() == 0) ? -1 : Integer.parseInt(strValue);
	}

	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_MIN_LENGTH, minLength);
		mergedProperties.put(PROPERTY_MAX_LENGTH, maxLength);
		mergedProperties.put(PROPERTY_ERROR_MESSAGE, errorMessage);

		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WValidateTextLength step = new WValidateTextLength();
		AbstractValidationStep.fromProperties(step, properties);

		step.setMinLength(properties.get(PROPERTY_MIN_LENGTH));
		step.setMaxLength(properties.get(PROPERTY_MAX_LENGTH));
		step.setErrorMessage(properties.get(PROPERTY_ERROR_MESSAGE));

		return step;
	}
}
