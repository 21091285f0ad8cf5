package org.aldetec.wrangler.graph.model;

import org.aldetec.exception.AldetecRuntimeException;

/**
 * Thrown when an edge is created with an id that another edge of the graph already has.
 *
 */
public class EdgeIdOccupiedException extends AldetecRuntimeException {

	private static final long serialVersionUID = 3190642337811054702L;

	/**
	 * Carries only a message and has no cause.
	 */
	public EdgeIdOccupiedException(String message) {
		super(message);
	}
}
