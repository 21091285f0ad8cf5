// Stand-in for the engine's CTL AST node CLVFParameters: function parameters; one CLVFVariableDeclaration per parameter.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFParameters extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
