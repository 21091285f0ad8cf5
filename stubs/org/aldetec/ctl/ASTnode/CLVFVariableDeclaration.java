// Stand-in for the engine's CTL AST node CLVFVariableDeclaration: a global, local, parameter or catch variable; children are CLVFType and an optional initializer.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFVariableDeclaration extends SimpleNode {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
