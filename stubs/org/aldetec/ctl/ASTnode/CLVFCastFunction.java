// Stand-in for the engine's CTL AST node CLVFCastFunction: cast(expression, type): the expression and a CLVFVariableTypeLiteral.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFCastFunction extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
