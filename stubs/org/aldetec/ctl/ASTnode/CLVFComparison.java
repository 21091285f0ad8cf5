// Stand-in for the engine's CTL AST node CLVFComparison: left and right operand compared with operator 43-48 (== != < <= > >=).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFComparison extends SimpleNode {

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
