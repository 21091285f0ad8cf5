// Stand-in for the engine's CTL AST node CLVFForStatement: for (init; condition; step) body; children in that order
// (init is a variable declaration or an expression statement).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFForStatement extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
