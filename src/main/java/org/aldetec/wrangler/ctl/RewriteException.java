/*
 * Unchecked AldetecRuntimeException subtype that carries only a message, with a fixed
 * serialization id.
 */
package org.aldetec.wrangler.ctl;

import org.aldetec.exception.AldetecRuntimeException;

public class RewriteException extends AldetecRuntimeException {
	private static final long serialVersionUID = 3707209616463815130L;

	public RewriteException(String message) {
		super(message);
	}


}
