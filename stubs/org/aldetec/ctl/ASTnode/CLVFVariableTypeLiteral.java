// Stand-in for the engine's CTL AST node CLVFVariableTypeLiteral: the target type keyword of cast(expr, type).
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.TransformLangParserConstants;

public class CLVFVariableTypeLiteral extends SimpleNode {

	public CLVFVariableTypeLiteral(int kind) {
		setType(kind);
	}

	/** Sets the type from a type-keyword token kind (81 = string). */
	public void setType(int kind) {
		setType(TransformLangParserConstants.keywordType(kind));
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
