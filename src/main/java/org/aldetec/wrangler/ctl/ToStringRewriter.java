/*
 * Replaces every input access to one named field with a call to the internal get-field-as-string
 * function on the input record. The call passes the field name as a string literal.
 */
package org.aldetec.wrangler.ctl;

import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFFunctionCall;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.NavigatingVisitor;

/**
 * A CLVF AST rewriter which replaces field access by internal CTL function call 
 * returning the field value as a string.
 *
 */
public class ToStringRewriter extends NavigatingVisitor {

	private String fieldToReplace;

	private ToStringRewriter(String fieldToReplace) {
		this.fieldToReplace = fieldToReplace;
	}

	@Override
	public Object visit(CLVFFieldAccessExpression fieldAccess, Object data) {
		// Output accesses are never replaced. The name match is exact, and an access with a null
		// field name would throw here.
		if (!fieldAccess.isOutput() && fieldAccess.getFieldName().equals(fieldToReplace)) {
			SimpleNode parent = (SimpleNode) fieldAccess.jjtGetParent();
			CLVFFunctionCall functionCall = WranglerCTLGenerator.functionCall(WranglerInternalCTLFunctions.FUNCTION_GET_FIELD_AS_STRING,
					WranglerCTLGenerator.inputRecord(), WranglerCTLGenerator.stringLiteral(fieldToReplace));
			
			int childToReplaceIndex = parent.indexOf(fieldAccess);
			// Overwrites the child slot of the original access, keeping its position among
			// siblings.
			parent.jjtAddChild(functionCall, childToReplaceIndex);
			
			functionCall.jjtSetParent(parent);
		}

		// Returning null stops traversal below each field access.
		return null;
	}
	
	public static void rewrite(CLVFStartExpression wranglerExpression, String fieldToReplace) {
		ToStringRewriter rewriter = new ToStringRewriter(fieldToReplace);
		wranglerExpression.jjtAccept(rewriter, null);
	}
}
