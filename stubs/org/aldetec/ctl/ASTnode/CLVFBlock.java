// Stand-in for the engine's CTL AST node CLVFBlock: a block of statements.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFBlock extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
