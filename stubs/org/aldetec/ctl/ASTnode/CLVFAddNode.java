// Stand-in for the engine's CTL AST node CLVFAddNode: addition or string concatenation of two operands.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFAddNode extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
