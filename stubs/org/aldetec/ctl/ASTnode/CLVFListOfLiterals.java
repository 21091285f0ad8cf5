// Stand-in for the engine's CTL AST node CLVFListOfLiterals: a list literal [a, b] or a map literal {k -> v}
// (map children alternate key and value).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFListOfLiterals extends SimpleNode {

	private boolean map;

	public boolean isMap() {
		return map;
	}

	public void setMap(boolean map) {
		this.map = map;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
