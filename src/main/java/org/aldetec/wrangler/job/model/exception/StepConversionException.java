package org.aldetec.wrangler.job.model.exception;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.aldetec.wrangler.job.model.step.WStep;

/**
 * Conversion error tied to one step and, through the property name, to the setting of that step
 * the message is about.
 */
public class StepConversionException extends ConversionException {
	private static final long serialVersionUID = -7639943836887743505L;

	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "this exception is not serialized, if it ever happens we want it to fail so we know about it")
	private WStep step;
	/**
	 * Stored as given, so it may be null when the error concerns the step as a whole.
	 */
	private String propertyName;

	public StepConversionException(String errorMessage, WStep step, String propertyName) {
		super(errorMessage);
		this.step = step;
		this.propertyName = propertyName;
	}

	public StepConversionException(String errorMessage, Exception cause, WStep step, String propertyName) {
		super(errorMessage, cause);
		this.step = step;
		this.propertyName = propertyName;
	}

	public WStep getStep() {
		return step;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
