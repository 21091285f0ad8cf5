// Stand-in for the engine's CTL AST node CLVFForeachStatement: foreach (type name : collection) body; children are the
// loop variable declaration, the list or map expression and the body.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFForeachStatement extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
