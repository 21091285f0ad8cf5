/*
 * Conversion error that records the source reference it concerns, so a caller can attribute the
 * message to that source.
 */
package org.aldetec.wrangler.job.model.exception;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.aldetec.wrangler.job.model.source.WSourceReference;

public class SourceConversionException extends ConversionException {
	private static final long serialVersionUID = 1040512212263275911L;

	/**
	 * The annotation suppresses the analyzer's warning that this field may not be serializable,
	 * since the exception is not meant to be serialized.
	 */
	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "this exception is not serialized, if it ever happens we want it to fail so we know about it")
	private WSourceReference source;

	public SourceConversionException(WSourceReference source, String errorMessage, Exception cause) {
		super(errorMessage, cause);
		this.source = source;
	}

	public SourceConversionException(WSourceReference source, String errorMessage) {
		super(errorMessage);
		this.source = source;
	}

	public WSourceReference getSource() {
		return source;
	}
}
