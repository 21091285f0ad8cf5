// Stand-in for the engine's CTL AST node CLVFArrayAccessExpression: collection expression and index (list index or map key).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFArrayAccessExpression extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
