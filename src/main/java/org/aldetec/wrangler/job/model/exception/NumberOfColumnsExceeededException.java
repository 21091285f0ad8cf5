/*
 * Conversion error whose message is built from the actual and allowed column counts.
 */
package org.aldetec.wrangler.job.model.exception;

public class NumberOfColumnsExceeededException extends GenericConversionException {
	private static final long serialVersionUID = 5211969216898990129L;

	public NumberOfColumnsExceeededException(int actualColumns, int maxColumns) {
		super(constructMessage(actualColumns, maxColumns), null);
	}

	/**
	 * For 120 columns and a limit of 100 this yields "Data set has 120 columns. Maximum allowed
	 * number of columns is 100."
	 */
	private static String constructMessage(int actualColumns, int maxColumns) {
		return "Data set has " + actualColumns + " columns. " +
				"Maximum allowed number of columns is " + maxColumns + ".";
	}
}
