// Stand-in for the engine's CTL AST node interface (parent/child navigation and visitor dispatch).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;

public interface Node {

	Node jjtGetParent();

	void jjtSetParent(Node parent);

	/** Replaces the child at index {@code i} (appends when {@code i} equals the child count). */
	void jjtAddChild(Node n, int i);

	Node jjtGetChild(int i);

	int jjtGetNumChildren();

	Object jjtAccept(NavigatingVisitor visitor, Object data);
}
