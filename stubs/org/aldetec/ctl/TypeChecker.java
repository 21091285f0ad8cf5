// Stand-in for the engine's CTL type checker: types every expression node bottom-up (literals by kind, fields and
// variables by their bound types, operators, casts, indexing, calls by the declared and library function tables)
// and reports real type errors. It annotates types only and leaves the tree shape unchanged.
package org.aldetec.ctl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.aldetec.ctl.ASTnode.*;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;

public class TypeChecker extends NavigatingVisitor {

	private final ProblemReporter reporter;
	private final Map<String, List<CLVFFunctionDeclaration>> declaredFunctions;
	private final Map<String, List<TLFunctionDescriptor>> libraryFunctions;

	public TypeChecker(ProblemReporter problemReporter, Map<String, List<CLVFFunctionDeclaration>> declaredFunctions,
			Map<String, List<TLFunctionDescriptor>> libraryFunctions) {
		this.reporter = problemReporter;
		this.declaredFunctions = declaredFunctions;
		this.libraryFunctions = libraryFunctions;
	}

	/** The Wrangler internal functions are in the library table, so they are always allowed. */
	public void setWranglerFeaturesEnabled(boolean enabled) {
	}

	@Override
	public Object visit(CLVFStart node, Object data) {
		typeOf(node);
		return data;
	}

	@Override
	public Object visit(CLVFStartExpression node, Object data) {
		TLType type = typeOf((SimpleNode) node.jjtGetChild(0));
		node.setType(type != null && type.isVariant() ? null : type);
		return data;
	}

	private TLType typeOf(SimpleNode node) {
		List<TLType> children = new ArrayList<>();
		if (!(node instanceof CLVFFunctionCall)) {
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				children.add(typeOf((SimpleNode) node.jjtGetChild(i)));
			}
		}
		TLType type = computeType(node, children);
		if (!(node instanceof CLVFType || node instanceof CLVFVariableDeclaration || node instanceof CLVFFunctionDeclaration)) {
			node.setType(type);
		}
		return type;
	}

	private TLType computeType(SimpleNode node, List<TLType> c) {
		if (node instanceof CLVFLiteral) {
			CLVFLiteral literal = (CLVFLiteral) node;
			return TransformLangParserConstants.literalType(literal.getTokenKind(), literal.getValueImage());
		} else if (node instanceof CLVFIdentifier) {
			CLVFVariableDeclaration variable = ((CLVFIdentifier) node).getVariable();
			return variable != null ? variable.getType() : node.getType();
		} else if (node instanceof CLVFForStatement) {
			if (known(c.get(1)) && !c.get(1).isBoolean()) {
				error(node, "The condition of 'for' must be boolean, not " + c.get(1).name());
			}
		} else if (node instanceof CLVFForeachStatement) {
			TLType collection = c.get(1);
			if (known(collection) && !collection.isList() && !collection.isMap()) {
				error(node, "'foreach' needs a list or a map, not " + collection.name());
			} else if (known(collection) && known(collection.getElementType()) && known(c.get(0))
					&& TLFunctionDescriptor.commonType(c.get(0), collection.getElementType()) == null) {
				error(node, "A variable of type " + c.get(0).name() + " cannot iterate over " + collection.name());
			}
		} else if (node instanceof CLVFVariableDeclaration) {
			if (c.size() > 1) {
				requireAssignable(node, c.get(0), c.get(1));
			}
			return node.getType();
		} else if (node instanceof CLVFFieldAccessExpression || node instanceof CLVFMemberAccessExpression || node instanceof CLVFDictionaryNode
				|| node instanceof CLVFType || node instanceof CLVFVariableTypeLiteral
				|| node instanceof CLVFFunctionDeclaration) {
			return node.getType();
		} else if (node instanceof CLVFDateField) {
			return TLType.UNIT;
		} else if (node instanceof CLVFCastFunction) {
			return c.get(1);
		} else if (node instanceof CLVFComparison) {
			int operator = ((CLVFComparison) node).getOperator();
			TLType a = c.get(0), b = c.get(1);
			String op = TransformLangParserConstants.operatorImage(operator);
			if (known(a) && a.isNumeric() && known(b) && b.isNumeric()) {
				return TLTypePrimitive.BOOLEAN;
			} else if (!fits(a, b) && !fits(b, a)) {
				error(node, "Incompatible types " + name(a) + " and " + name(b) + " for operator '" + op + "'");
			} else if (operator > TransformLangParserConstants.NON_EQUAL && !(ordered(a) && ordered(b))) {
				error(node, "Operator '" + op + "' is not defined for types " + name(a) + " and " + name(b));
			}
			return TLTypePrimitive.BOOLEAN;
		} else if (node instanceof CLVFAnd || node instanceof CLVFOr) {
			requireBoolean(node, c.get(0), node instanceof CLVFAnd ? "&&" : "||");
			requireBoolean(node, c.get(1), node instanceof CLVFAnd ? "&&" : "||");
			return TLTypePrimitive.BOOLEAN;
		} else if (node instanceof CLVFUnaryNonStatement) {
			int operator = ((CLVFUnaryNonStatement) node).getOperator();
			if (operator == TransformLangParserConstants.NOT) {
				requireBoolean(node, c.get(0), "!");
				return TLTypePrimitive.BOOLEAN;
			}
			return arithmetic(node, TransformLangParserConstants.operatorImage(operator), c.get(0), c.get(0));
		} else if (node instanceof CLVFAddNode) {
			if (isString(c.get(0)) || isString(c.get(1))) {
				return TLTypePrimitive.STRING;
			}
			return arithmetic(node, "+", c.get(0), c.get(1));
		} else if (node instanceof CLVFSubNode || node instanceof CLVFMulNode || node instanceof CLVFDivNode
				|| node instanceof CLVFModNode) {
			String op = node instanceof CLVFSubNode ? "-" : node instanceof CLVFMulNode ? "*" : node instanceof CLVFDivNode ? "/" : "%";
			return arithmetic(node, op, c.get(0), c.get(1));
		} else if (node instanceof CLVFConditionalExpression) {
			requireBoolean(node, c.get(0), "?:");
			return common(node, c.get(1), c.get(2), "the branches of '?:'");
		} else if (node instanceof CLVFArrayAccessExpression) {
			TLType collection = c.get(0);
			return collection != null && (collection.isList() || collection.isMap()) ? collection.getElementType() : null;
		} else if (node instanceof CLVFListOfLiterals) {
			boolean map = ((CLVFListOfLiterals) node).isMap();
			TLType element = null;
			for (int i = map ? 1 : 0; i < c.size(); i += map ? 2 : 1) {
				element = common(node, element, c.get(i), "the list elements");
			}
			return map ? TLType.createMap(c.isEmpty() ? null : c.get(0), element) : TLType.createList(element);
		} else if (node instanceof CLVFFunctionCall) {
			return callType((CLVFFunctionCall) node);
		} else if (node instanceof CLVFAssignment) {
			SimpleNode left = (SimpleNode) node.jjtGetChild(0);
			boolean byName = left instanceof CLVFFieldAccessExpression ? ((CLVFFieldAccessExpression) left).isWildcard()
					: left instanceof CLVFMemberAccessExpression && ((CLVFMemberAccessExpression) left).isWildcard();
			if (!byName) {
				requireAssignable(node, c.get(0), c.get(1));
			}
			return c.get(1);
		}
		return null;
	}

	private TLType callType(CLVFFunctionCall call) {
		SimpleNode arguments = (SimpleNode) call.jjtGetChild(0);
		List<TLType> args = new ArrayList<>();
		for (int i = 0; i < arguments.jjtGetNumChildren(); i++) {
			args.add(typeOf((SimpleNode) arguments.jjtGetChild(i)));
		}
		String name = call.getName();
		List<CLVFFunctionDeclaration> declared = declaredFunctions.get(name);
		if (declared != null) {
			for (CLVFFunctionDeclaration function : declared) {
				if (function.jjtGetChild(1).jjtGetNumChildren() == args.size()) {
					return ((SimpleNode) function.jjtGetChild(0)).getType();
				}
			}
		}
		List<TLFunctionDescriptor> library = libraryFunctions.get(name);
		if (library == null) {
			error(call, "Function '" + name + "' does not exist");
			return null;
		}
		for (TLFunctionDescriptor function : library) {
			if (function.isApplicable(args)) {
				return function.getReturnType(args);
			}
		}
		String types = args.stream().map(TypeChecker::name).collect(Collectors.joining(", "));
		String candidates = library.stream().map(Object::toString).collect(Collectors.joining(" or "));
		error(call, "Function '" + name + "' cannot be called with arguments (" + types + "); expected " + candidates);
		return null;
	}

	private TLType arithmetic(SimpleNode node, String op, TLType a, TLType b) {
		if ((known(a) && !a.isNumeric()) || (known(b) && !b.isNumeric())) {
			error(node, "Operator '" + op + "' is not defined for types " + name(a) + " and " + name(b));
			return null;
		}
		return !known(a) ? (known(b) ? b : null) : !known(b) ? a : TLFunctionDescriptor.commonType(a, b);
	}

	private static boolean known(TLType type) {
		return type != null && !type.isNull() && !type.isVariant();
	}

	/** CTL assignment: numbers widen, containers fit by their elements, other types only themselves; null and variant fit anything. */
	private static boolean fits(TLType target, TLType value) {
		if (!known(target) || !known(value)) {
			return true;
		} else if (target.isList() && value.isList() || target.isMap() && value.isMap()) {
			return fits(target.getElementType(), value.getElementType());
		}
		TLType common = TLFunctionDescriptor.commonType(target, value);
		return common != null && common.equals(target);
	}

	/** Whether {@code <}, {@code <=}, {@code >} and {@code >=} compare values of the type: strings, dates, numbers (checked first). */
	private static boolean ordered(TLType type) {
		return !known(type) || type.isString() || type.isDate();
	}

	private static String name(TLType type) {
		return type == null ? "unknown" : type.name();
	}

	private TLType common(SimpleNode node, TLType a, TLType b, String what) {
		if (a == null || a.isNull()) {
			return b;
		} else if (b == null || b.isNull()) {
			return a;
		}
		TLType common = TLFunctionDescriptor.commonType(a, b);
		if (common == null) {
			error(node, "Incompatible types " + a.name() + " and " + b.name() + " in " + what);
		}
		return common;
	}

	private void requireAssignable(SimpleNode node, TLType target, TLType value) {
		if (!fits(target, value)) {
			error(node, "Cannot assign " + name(value) + " to " + name(target));
		}
	}

	private void requireBoolean(SimpleNode node, TLType type, String op) {
		if (known(type) && !type.isBoolean()) {
			error(node, "Operator '" + op + "' needs a boolean operand, not " + type.name());
		}
	}

	private static boolean isString(TLType type) {
		return type != null && type.isString();
	}

	private void error(SimpleNode node, String message) {
		reporter.error(node.getLine(), node.getColumn(), node.getLine(), node.getColumn() + 1, message, null);
	}
}
