// Stand-in for the engine's CTL AST base node: child list, parent pointer, type annotation and source position.
// Nodes may be shared by several parents (the Wrangler generator does so), so adding never detaches a node.
package org.aldetec.ctl.ASTnode;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.ctl.data.TLType;

public abstract class SimpleNode implements Node {

	private Node parent;
	private final List<Node> children = new ArrayList<>();
	private TLType type;
	private int line;
	private int column;

	@Override
	public Node jjtGetParent() {
		return parent;
	}

	@Override
	public void jjtSetParent(Node parent) {
		this.parent = parent;
	}

	@Override
	public void jjtAddChild(Node n, int i) {
		if (i == children.size()) {
			children.add(n);
		} else {
			children.set(i, n);
		}
	}

	@Override
	public Node jjtGetChild(int i) {
		return children.get(i);
	}

	@Override
	public int jjtGetNumChildren() {
		return children.size();
	}

	public void addChild(Node n) {
		children.add(n);
		n.jjtSetParent(this);
	}

	public void insertChild(Node n, int index) {
		children.add(index, n);
		n.jjtSetParent(this);
	}

	public void removeChild(int index) {
		children.remove(index);
	}

	public int indexOf(Node n) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == n) {
				return i;
			}
		}
		return -1;
	}

	public TLType getType() {
		return type;
	}

	public void setType(TLType type) {
		this.type = type;
	}

	public void setPosition(int line, int column) {
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
