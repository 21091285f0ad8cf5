// Stand-in for the engine's CTL AST node CLVFTryCatchStatement: try block, catch variable declaration, catch block.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFTryCatchStatement extends SimpleNode {

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
