/*
 * Unchecked base for errors raised while converting a job model, carrying a message and optionally
 * the exception that caused it.
 */
package org.aldetec.wrangler.job.model.exception;

public abstract class ConversionException extends RuntimeException {
	private static final long serialVersionUID = -7639943836887743505L;

	public ConversionException(String errorMessage) {
		super(errorMessage);
	}

	public ConversionException(String errorMessage, Exception cause) {
		super(errorMessage, cause);
	}
}
