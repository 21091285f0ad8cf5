package org.aldetec.wrangler.ctl.exception;

import org.aldetec.exception.AldetecRuntimeException;

/**
 * Thrown when the group condition cannot be parsed or translated.
 */
public class GroupConditionException extends AldetecRuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The parse or translation failure is kept as the cause.
	 */
	public GroupConditionException(Throwable cause) {
		super(cause);
	}

}
