// Stand-in for the engine's CTL AST node CLVFAssignment: left-hand side, right-hand side.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFAssignment extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
