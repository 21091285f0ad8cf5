/*
 * Conversion error for invalid sheet coordinates, built from a message alone and passing a null
 * cause.
 */
package org.aldetec.wrangler.job.model.exception;

public class InvalidSheetCoordinatesException extends GenericConversionException {

	private static final long serialVersionUID = -55384510602093102L;

	public InvalidSheetCoordinatesException(String errorMessage) {
		super(errorMessage, null);
	}
}
