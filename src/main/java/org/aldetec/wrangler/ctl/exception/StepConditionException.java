package org.aldetec.wrangler.ctl.exception;

import org.aldetec.exception.AldetecRuntimeException;

/**
 * Thrown when the step condition cannot be parsed or translated.
 */
public class StepConditionException extends AldetecRuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The parse or translation failure is kept as the cause.
	 */
	public StepConditionException(Throwable cause) {
		super(cause);
	}

}
