// Stand-in for the engine's CTL AST node CLVFFunctionDeclaration: a function; children are CLVFType (return type), CLVFParameters, CLVFBlock (body).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFFunctionDeclaration extends SimpleNode {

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
