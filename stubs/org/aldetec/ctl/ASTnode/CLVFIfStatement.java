// Stand-in for the engine's CTL AST node CLVFIfStatement: condition, then-branch, optional else-branch (an else-branch may be another if).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFIfStatement extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
