/*
 * Conversion error that records the target reference it concerns, so a caller can attribute the
 * message to that target.
 */
package org.aldetec.wrangler.job.model.exception;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.aldetec.wrangler.job.model.target.WTargetReference;

public class TargetConversionException extends ConversionException {
	private static final long serialVersionUID = 4588279023367722063L;

	/**
	 * The annotation suppresses the analyzer's warning that this field may not be serializable,
	 * since the exception is not meant to be serialized.
	 */
	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "this exception is not serialized, if it ever happens we want it to fail so we know about it")
	private WTargetReference target;

	public TargetConversionException(WTargetReference target, String errorMessage, Exception cause) {
		super(errorMessage, cause);
		this.target = target;
	}

	public TargetConversionException(WTargetReference target, String errorMessage) {
		super(errorMessage);
		this.target = target;
	}

	public WTargetReference getTarget() {
		return target;
	}
}
