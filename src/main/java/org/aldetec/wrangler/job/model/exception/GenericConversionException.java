/*
 * Concrete conversion error not tied to a source, step, target or mapper, and the base of the
 * sheet and column-limit errors.
 */
package org.aldetec.wrangler.job.model.exception;

public class GenericConversionException extends ConversionException {
	private static final long serialVersionUID = -5816798654770257039L;

	public GenericConversionException(String errorMessage) {
		super(errorMessage);
	}

	public GenericConversionException(String errorMessage, Exception cause) {
		super(errorMessage, cause);
	}
}
