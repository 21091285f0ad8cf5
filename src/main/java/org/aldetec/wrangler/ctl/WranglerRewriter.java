package org.aldetec.wrangler.ctl;

import java.util.Collections;
import java.util.function.Supplier;

import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFConditionalExpression;
import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFFunctionCall;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.TypeChecker;
import org.aldetec.ctl.data.TLType;
import org.aldetec.wrangler.graph.model.MMetadataField;

/**
 * Rewrites a parsed Wrangler expression into CTL statements appended to a block,
 * which store the value of the expression in a variable or an output field.
 * Conditional expressions are turned into if statements, so that only the evaluated
 * branch validates its input fields.
 */
public final class WranglerRewriter extends NavigatingVisitor {

	/**
	 * Instances are only created inside rewrite, as the visitor that rewrites field accesses.
	 */
	private WranglerRewriter() {
		// NOP
	}

	/**
	 * Appends statements storing the value of the expression in the given (already declared) variable.
	 */
	public static void rewrite(CLVFStartExpression start, CLVFBlock block, CLVFVariableDeclaration variable) {
		// The target node comes from a supplier because translate builds one assignment per branch
		// and calls it once for each.
		rewrite(start, block, variable.getType(), null, () -> WranglerCTLGenerator.variable(variable));
	}

	/**
	 * Appends statements storing the value of the expression in the given output field.
	 */
	public static void rewrite(CLVFStartExpression start, CLVFBlock block, MMetadataField targetField) {
		TLType targetType = WranglerCTLGenerator.outputField(targetField).getType();
		rewrite(start, block, targetType, "column '" + targetField.getLabelOrName() + "'", () -> WranglerCTLGenerator.outputField(targetField));
	}

	private static void rewrite(CLVFStartExpression start, CLVFBlock block, TLType targetType, String targetDescription, Supplier<SimpleNode> target) {
		// Type checking runs on the expression as written, before the field accesses are
		// rewritten, and it sets start.getType().
		checkType(start, targetType, targetDescription);
		start.jjtAccept(new WranglerRewriter(), null);
		// The first child of the start node is the expression itself.
		translate((SimpleNode) start.jjtGetChild(0), block, target);
	}

	private static void checkType(CLVFStartExpression start, TLType targetType, String targetDescription) {
		ProblemReporter problemReporter = new ProblemReporter();
		TypeChecker typeChecker = new TypeChecker(problemReporter, Collections.emptyMap(), ExpressionParser.getWranglerFunctions());
		typeChecker.setWranglerFeaturesEnabled(true);
		start.jjtAccept(typeChecker, null);
		WranglerCTLGenerator.checkCompilationErrors(problemReporter);

		TLType type = start.getType();
		if (!isAssignable(type, targetType)) {
			// Variables have no description, so their message names only the two types.
			throw new RewriteException(targetDescription == null
					? "Expression must be of type " + targetType.name() + ", but it is of type " + type.name()
					: "Expression of type " + type.name() + " cannot be assigned to " + targetDescription + " of type " + targetType.name());
		}
	}

	/**
	 * CTL assignment rules: integer to long to number to decimal widening, other types only from themselves or null.
	 */
	private static boolean isAssignable(TLType type, TLType targetType) {
		// An unknown, null or variant type on either side is always accepted.
		if (type == null || type.isNull() || type.isVariant() || targetType.isVariant()) {
			return true;
		}
		// Decimal targets accept every numeric type.
		if (targetType.isDecimal()) {
			return type.isNumeric();
		}
		if (targetType.isDouble()) {
			return type.isDouble() || type.isLong() || type.isInteger();
		}
		if (targetType.isLong()) {
			return type.isLong() || type.isInteger();
		}
		// Every other pair needs identical types; for example, a string cannot be assigned to an
		// integer.
		return type.equals(targetType);
	}

	private static void translate(SimpleNode expression, CLVFBlock block, Supplier<SimpleNode> target) {
		SimpleNode conditional = conditionalArguments(expression);
		if (conditional != null) {
			CLVFBlock thenBlock = WranglerCTLGenerator.block();
			CLVFBlock elseBlock = WranglerCTLGenerator.block();
			// Recursion turns nested conditionals into nested if/else blocks, and every leaf
			// branch assigns the target.
			translate((SimpleNode) conditional.jjtGetChild(1), thenBlock, target);
			translate((SimpleNode) conditional.jjtGetChild(2), elseBlock, target);
			block.addChild(WranglerCTLGenerator.ifStatement((SimpleNode) conditional.jjtGetChild(0), thenBlock, elseBlock));
		} else {
			block.addChild(WranglerCTLGenerator.assignment(target.get(), expression));
		}
	}

	/**
	 * Returns the node holding condition, then and else value of a ternary or an iif() call, null for other expressions.
	 */
	private static SimpleNode conditionalArguments(SimpleNode expression) {
		if (expression instanceof CLVFConditionalExpression) {
			return expression;
		}
		if (expression instanceof CLVFFunctionCall && "iif".equals(((CLVFFunctionCall) expression).getName())) {
			// For iif the argument list is child 0 of the call. Its children 0, 1 and 2 are the
			// condition, the then value and the else value, as with a ternary.
			return (SimpleNode) expression.jjtGetChild(0);
		}
		return null;
	}

	/** Makes the input field accesses explicit: {@code $f} becomes {@code $in.0.f}. */
	@Override
	public Object visit(CLVFFieldAccessExpression node, Object data) {
		// Output, wildcard and nameless field accesses keep their form.
		if (!node.isOutput() && !node.isWildcard() && node.getFieldName() != null) {
			node.setDiscriminator("in");
			node.setRecordId(0);
		}
		return data;
	}

}
