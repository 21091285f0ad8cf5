// Stand-in for the engine's CTL diagnostic message (level, position, text, hint).
package org.aldetec.ctl;

public class ErrorMessage {

	public enum ErrorLevel {
		ERROR, WARN
	}

	private final ErrorLevel errorLevel;
	private final int line;
	private final int column;
	private final String errorMessage;
	private final String hint;

	public ErrorMessage(ErrorLevel errorLevel, int line, int column, String errorMessage, String hint) {
		this.errorLevel = errorLevel;
		this.line = line;
		this.column = column;
		this.errorMessage = errorMessage;
		this.hint = hint;
	}

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorLevel + " [" + line + ":" + column + "] " + errorMessage + (hint != null ? " (" + hint + ")" : "");
	}
}
