/*
 * Conversion error for an invalid sheet, built from a message alone with a null cause.
 */
package org.aldetec.wrangler.job.model.exception;

public class InvalidSheetException extends GenericConversionException {

	private static final long serialVersionUID = -55384510602093102L;

	public InvalidSheetException(String errorMessage) {
		super(errorMessage, null);
	}
}
