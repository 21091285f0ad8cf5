// Stand-in for the engine's CTL AST node CLVFDictionaryNode: dictionary.name, an entry of the graph dictionary
// (typed by ASTBuilder from the entry's declaration).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public class CLVFDictionaryNode extends SimpleNode {

	private final String name;

	public CLVFDictionaryNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
