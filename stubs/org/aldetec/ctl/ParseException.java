// Stand-in for the engine's CTL syntax error; the message names the position and what was expected.
package org.aldetec.ctl;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
