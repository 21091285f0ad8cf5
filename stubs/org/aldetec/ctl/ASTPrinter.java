// Stand-in for the engine's CTL AST printer: prints a program tree as CTL2 source that the parser reads back to the
// same tree (parentheses only where precedence needs them). Walks children only, never parent pointers.
package org.aldetec.ctl;

import org.aldetec.ctl.ASTnode.*;

public class ASTPrinter {

	private final String indent;
	private final StringBuilder out = new StringBuilder();

	private ASTPrinter(String indent) {
		this.indent = indent;
	}

	public static String print(CLVFStart start, String indent, boolean header) {
		ASTPrinter printer = new ASTPrinter(indent);
		if (header) {
			printer.out.append("//#CTL2\n");
		}
		for (int i = 0; i < start.jjtGetNumChildren(); i++) {
			printer.statement(child(start, i), 0);
		}
		return printer.out.toString();
	}

	private static SimpleNode child(Node node, int i) {
		return (SimpleNode) node.jjtGetChild(i);
	}

	private void line(int level, String text) {
		for (int i = 0; i < level; i++) {
			out.append(indent);
		}
		out.append(text).append('\n');
	}

	private void statement(SimpleNode node, int level) {
		if (node instanceof CLVFFunctionDeclaration) {
			CLVFFunctionDeclaration function = (CLVFFunctionDeclaration) node;
			StringBuilder params = new StringBuilder();
			SimpleNode parameters = child(node, 1);
			for (int i = 0; i < parameters.jjtGetNumChildren(); i++) {
				params.append(i > 0 ? ", " : "").append(declaration(child(parameters, i)));
			}
			line(level, "function " + type(child(node, 0)) + " " + function.getName() + "(" + params + ") {");
			body(child(node, 2), level);
		} else if (node instanceof CLVFBlock) {
			line(level, "{");
			body(node, level);
		} else if (node instanceof CLVFIfStatement) {
			ifStatement(node, level, "if");
		} else if (node instanceof CLVFTryCatchStatement) {
			line(level, "try {");
			body(child(node, 0), level);
			out.setLength(out.length() - 1);
			out.append(" catch (").append(declaration(child(node, 1))).append(") {\n");
			body(child(node, 2), level);
		} else if (node instanceof CLVFForStatement) {
			SimpleNode init = child(node, 0);
			line(level, "for (" + (init instanceof CLVFVariableDeclaration ? declaration(init) : expression(init)) + "; "
					+ expression(child(node, 1)) + "; " + expression(child(node, 2)) + ") {");
			body(child(node, 3), level);
		} else if (node instanceof CLVFForeachStatement) {
			line(level, "foreach (" + declaration(child(node, 0)) + " : " + expression(child(node, 1)) + ") {");
			body(child(node, 2), level);
		} else if (node instanceof CLVFReturnStatement) {
			line(level, node.jjtGetNumChildren() == 0 ? "return;" : "return " + expression(child(node, 0)) + ";");
		} else if (node instanceof CLVFVariableDeclaration) {
			line(level, declaration(node) + ";");
		} else {
			line(level, expression(node) + ";");
		}
	}

	/** Prints the statements of a block one level deeper, then the closing brace. */
	private void body(SimpleNode block, int level) {
		if (!(block instanceof CLVFBlock)) {
			statement(block, level + 1);
		} else {
			for (int i = 0; i < block.jjtGetNumChildren(); i++) {
				statement(child(block, i), level + 1);
			}
		}
		line(level, "}");
	}

	private void ifStatement(SimpleNode node, int level, String keyword) {
		line(level, keyword + " (" + expression(child(node, 0)) + ") {");
		body(child(node, 1), level);
		if (node.jjtGetNumChildren() > 2) {
			out.setLength(out.length() - 1);
			SimpleNode elseBranch = child(node, 2);
			if (elseBranch instanceof CLVFIfStatement) {
				out.append(' ');
				int mark = out.length();
				ifStatement(elseBranch, level, "else if");
				out.delete(mark, mark + level * indent.length());
			} else {
				out.append(" else {\n");
				body(elseBranch, level);
			}
		}
	}

	private String declaration(SimpleNode node) {
		String text = type(child(node, 0)) + " " + ((CLVFVariableDeclaration) node).getName();
		return node.jjtGetNumChildren() > 1 ? text + " = " + expression(child(node, 1)) : text;
	}

	private static String type(SimpleNode node) {
		CLVFType type = (CLVFType) node;
		return type.getMetadataName() != null ? type.getMetadataName() : type.getType().name();
	}

	/** Precedence: 1 ?:, 2 ||, 3 &&, 4 == !=, 5 < <= > >=, 6 + -, 7 * / %, 8 unary, 9 postfix and atoms. */
	private static int precedence(SimpleNode node) {
		if (node instanceof CLVFConditionalExpression || node instanceof CLVFAssignment) {
			return 1;
		} else if (node instanceof CLVFOr) {
			return 2;
		} else if (node instanceof CLVFAnd) {
			return 3;
		} else if (node instanceof CLVFComparison) {
			return ((CLVFComparison) node).getOperator() <= TransformLangParserConstants.NON_EQUAL ? 4 : 5;
		} else if (node instanceof CLVFAddNode || node instanceof CLVFSubNode) {
			return 6;
		} else if (node instanceof CLVFMulNode || node instanceof CLVFDivNode || node instanceof CLVFModNode) {
			return 7;
		} else if (node instanceof CLVFUnaryNonStatement
				|| (node instanceof CLVFLiteral && ((CLVFLiteral) node).getValueImage().startsWith("-"))) {
			return 8;
		}
		return 9;
	}

	private String operand(SimpleNode node, int minPrecedence) {
		String text = expression(node);
		return precedence(node) < minPrecedence ? "(" + text + ")" : text;
	}

	private String binary(SimpleNode node, String op) {
		int p = precedence(node);
		return operand(child(node, 0), p) + " " + op + " " + operand(child(node, 1), p + 1);
	}

	private String expression(SimpleNode node) {
		if (node instanceof CLVFLiteral) {
			CLVFLiteral literal = (CLVFLiteral) node;
			return literal.getTokenKind() == TransformLangParserConstants.STRING_LITERAL ? quote(literal.getValueImage())
					: literal.getValueImage();
		} else if (node instanceof CLVFFieldAccessExpression) {
			CLVFFieldAccessExpression field = (CLVFFieldAccessExpression) node;
			String side = field.getDiscriminator() != null ? field.getDiscriminator() : field.isOutput() ? "out" : "in";
			String member = field.isWildcard() ? ".*" : field.getFieldName() != null ? "." + field.getFieldName() : "";
			return "$" + side + "." + field.getRecordId() + member;
		} else if (node instanceof CLVFMemberAccessExpression) {
			CLVFMemberAccessExpression member = (CLVFMemberAccessExpression) node;
			String record = operand(child(node, 0), 9);
			return member.isWildcard() ? record + ".*" : member.getName() != null ? record + "." + member.getName() : record;
		} else if (node instanceof CLVFIdentifier) {
			return ((CLVFIdentifier) node).getName();
		} else if (node instanceof CLVFDictionaryNode) {
			return "dictionary." + ((CLVFDictionaryNode) node).getName();
		} else if (node instanceof CLVFFunctionCall) {
			return ((CLVFFunctionCall) node).getName() + "(" + list(child(node, 0), ", ") + ")";
		} else if (node instanceof CLVFListOfLiterals) {
			if (!((CLVFListOfLiterals) node).isMap()) {
				return "[" + list(node, ", ") + "]";
			}
			StringBuilder map = new StringBuilder("{");
			for (int i = 0; i + 1 < node.jjtGetNumChildren(); i += 2) {
				map.append(i > 0 ? ", " : "").append(expression(child(node, i))).append(" -> ").append(expression(child(node, i + 1)));
			}
			return map.append('}').toString();
		} else if (node instanceof CLVFCastFunction) {
			return "cast(" + expression(child(node, 0)) + ", " + child(node, 1).getType().name() + ")";
		} else if (node instanceof CLVFDateField) {
			return ((CLVFDateField) node).getUnit().name().toLowerCase();
		} else if (node instanceof CLVFArrayAccessExpression) {
			return operand(child(node, 0), 9) + "[" + expression(child(node, 1)) + "]";
		} else if (node instanceof CLVFUnaryNonStatement) {
			return TransformLangParserConstants.operatorImage(((CLVFUnaryNonStatement) node).getOperator())
					+ operand(child(node, 0), 9);
		} else if (node instanceof CLVFComparison) {
			return binary(node, TransformLangParserConstants.operatorImage(((CLVFComparison) node).getOperator()));
		} else if (node instanceof CLVFConditionalExpression) {
			return operand(child(node, 0), 2) + " ? " + expression(child(node, 1)) + " : " + operand(child(node, 2), 1);
		} else if (node instanceof CLVFAssignment) {
			return expression(child(node, 0)) + " = " + expression(child(node, 1));
		}
		String op = node instanceof CLVFOr ? "||" : node instanceof CLVFAnd ? "&&" : node instanceof CLVFAddNode ? "+"
				: node instanceof CLVFSubNode ? "-" : node instanceof CLVFMulNode ? "*" : node instanceof CLVFDivNode ? "/"
				: node instanceof CLVFModNode ? "%" : null;
		if (op == null) {
			throw new IllegalArgumentException("Cannot print " + node.getClass().getSimpleName() + " as an expression");
		}
		return binary(node, op);
	}

	private String list(SimpleNode node, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			sb.append(i > 0 ? separator : "").append(expression(child(node, i)));
		}
		return sb.toString();
	}

	private static String quote(String value) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			int index = "\\\"\n\r\t".indexOf(c);
			if (index >= 0) {
				sb.append('\\').append("\\\"nrt".charAt(index));
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
