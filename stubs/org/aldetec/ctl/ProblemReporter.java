// Stand-in for the engine's CTL problem reporter: collects errors and warnings in report order.
package org.aldetec.ctl;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.ctl.ErrorMessage.ErrorLevel;

public class ProblemReporter {

	private final List<ErrorMessage> messages = new ArrayList<>();
	private int errorCount;

	public void error(int beginLine, int beginCol, int endLine, int endCol, String message, String hint) {
		messages.add(new ErrorMessage(ErrorLevel.ERROR, beginLine, beginCol, message, hint));
		errorCount++;
	}

	public int errorCount() {
		return errorCount;
	}

	public List<ErrorMessage> getDiagnosticMessages() {
		return messages;
	}
}
