// Stand-in for the engine's CTL AST node CLVFArguments: the argument expressions of a function call.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFArguments extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
