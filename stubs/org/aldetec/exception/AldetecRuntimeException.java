// Stand-in for the ETL engine's AldetecRuntimeException: the engine's unchecked exception, plain RuntimeException semantics.
package org.aldetec.exception;

public class AldetecRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AldetecRuntimeException(String message) {
		super(message);
	}

	public AldetecRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public AldetecRuntimeException(Throwable cause) {
		super(cause);
	}
}
