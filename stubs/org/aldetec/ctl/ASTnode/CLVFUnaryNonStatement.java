// Stand-in for the engine's CTL AST node CLVFUnaryNonStatement: unary operator (42 = !, or unary minus/plus) and its operand.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFUnaryNonStatement extends SimpleNode {

	private int operator;

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
