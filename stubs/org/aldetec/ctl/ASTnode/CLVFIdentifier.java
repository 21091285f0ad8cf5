// Stand-in for the engine's CTL AST node CLVFIdentifier: a variable reference, bound to its declaration by ASTBuilder.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFIdentifier extends SimpleNode {

	private String name;
	private CLVFVariableDeclaration variable;

	public CLVFIdentifier() {
	}

	public CLVFIdentifier(String name) {
		this.name = name;
	}

	/** The identifier's own name, else the name of the bound declaration. */
	public String getName() {
		return name != null || variable == null ? name : variable.getName();
	}

	public CLVFVariableDeclaration getVariable() {
		return variable;
	}

	public void setVariable(CLVFVariableDeclaration variable) {
		this.variable = variable;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
