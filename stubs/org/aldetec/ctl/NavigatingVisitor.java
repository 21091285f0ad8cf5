// Stand-in for the engine's CTL navigating visitor: pre-order traversal, siblings left to right, with a live child
// index loop (the tree may change under it). An override stops descent by not calling super.visit.
package org.aldetec.ctl;

import org.aldetec.ctl.ASTnode.*;

public class NavigatingVisitor {

	protected Object visitNode(SimpleNode node, Object data) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			node.jjtGetChild(i).jjtAccept(this, data);
		}
		return data;
	}

	public Object visit(CLVFAddNode node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFAnd node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFArguments node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFArrayAccessExpression node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFAssignment node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFBlock node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFCastFunction node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFComparison node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFConditionalExpression node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFDateField node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFDivNode node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFFieldAccessExpression node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFFunctionCall node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFFunctionDeclaration node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFIdentifier node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFIfStatement node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFListOfLiterals node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFLiteral node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFMemberAccessExpression node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFModNode node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFMulNode node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFOr node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFParameters node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFReturnStatement node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFStart node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFStartExpression node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFSubNode node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFTryCatchStatement node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFType node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFUnaryNonStatement node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFVariableDeclaration node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFVariableTypeLiteral node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFDictionaryNode node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFForStatement node, Object data) {
		return visitNode(node, data);
	}

	public Object visit(CLVFForeachStatement node, Object data) {
		return visitNode(node, data);
	}
}
