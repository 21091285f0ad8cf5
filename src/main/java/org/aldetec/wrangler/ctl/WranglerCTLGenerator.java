/*
 * Builds CTL transformation source for data-wrangling steps by assembling parse-tree nodes and
 * printing them with ASTPrinter. Small static factories create literals, operators, field
 * accesses, calls, declarations and try/catch nodes. The public step methods mostly call
 * createCommonStructure, which returns the main try block of a prepared transform function; the
 * caller fills that block, then walks back up with getRoot and prints. That transform function
 * already holds step globals, optional group- and step-condition try/catches and a star mapping. A
 * second group of methods returns fixed CTL snippets read from classpath resources during class
 * initialization, and these throw if any resource failed to load.
 */
package org.aldetec.wrangler.ctl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aldetec.ctl.ASTPrinter;
import org.aldetec.ctl.ASTnode.CLVFAddNode;
import org.aldetec.ctl.ASTnode.CLVFAnd;
import org.aldetec.ctl.ASTnode.CLVFArguments;
import org.aldetec.ctl.ASTnode.CLVFArrayAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFAssignment;
import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFCastFunction;
import org.aldetec.ctl.ASTnode.CLVFComparison;
import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFFunctionCall;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFIdentifier;
import org.aldetec.ctl.ASTnode.CLVFIfStatement;
import org.aldetec.ctl.ASTnode.CLVFListOfLiterals;
import org.aldetec.ctl.ASTnode.CLVFLiteral;
import org.aldetec.ctl.ASTnode.CLVFOr;
import org.aldetec.ctl.ASTnode.CLVFParameters;
import org.aldetec.ctl.ASTnode.CLVFReturnStatement;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.CLVFTryCatchStatement;
import org.aldetec.ctl.ASTnode.CLVFType;
import org.aldetec.ctl.ASTnode.CLVFUnaryNonStatement;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.CLVFVariableTypeLiteral;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.TransformLangParserConstants;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.stream.StreamUtils;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.exception.GroupConditionException;
import org.aldetec.wrangler.ctl.exception.StepConditionException;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.step.StepContext;
import org.aldetec.wrangler.job.model.target.WTargetMapper;

public class WranglerCTLGenerator {

	/**
	 * Tab string used for two things: as the indent unit when printing, and to find the
	 * placeholder line in the connector fail template. Changing it also changes which placeholder
	 * text getConnectorTargetFailCode can match.
	 */
	private static final String indent = "\t";
	
	/**
	 * Must stay declared above the template fields. Static fields initialize in textual order, and
	 * loadCodeResource logs through it while those fields are being initialized.
	 */
	private static Logger log = LogManager.getLogger(WranglerCTLGenerator.class);
	
	
	/**
	 * Every template below is read once, during class initialization. A failed read leaves that
	 * field null and records the exception in codeLoadException instead of aborting class loading.
	 */
	private static final String SOURCE_TYPE_CONVERTER_CODE = loadCodeResource("SourceTypeConverter.txt");
	private static final String SUBGRAPH_SOURCE_TYPE_CONVERTER_CODE = loadCodeResource("SubgraphSourceTypeConverter.txt");
	private static final String SOURCE_ROW_NUM_FILLER_CODE = loadCodeResource("SourceRowNumFiller.txt");

	private static final String FILE_TARGET_FAIL_CODE = loadCodeResource("FileTargetFAIL.txt");
	private static final String FILE_TARGET_REJECT_ROUTER_CODE = loadCodeResource("FileTargetREJECT_router.txt");
	
	private static final String CONNECTOR_TARGET_FAIL_ROUTER_CODE = loadCodeResource("ConnectorTargetFAIL_router.txt");
	private static final String CONNECTOR_TARGET_FAIL_CODE = loadCodeResource("ConnectorTargetFAIL.txt");
	private static final String CONNECTOR_TARGET_REJECT_ROUTER_CODE = loadCodeResource("ConnectorTargetREJECT_router.txt");
	private static final String CONNECTOR_TARGET_REJECT_MERGE_CODE = loadCodeResource("ConnectorTargetREJECT_merge.txt");
	private static final String TARGET_REJECT_TRANSFORMER_CODE = loadCodeResource("TargetREJECT_transformer.txt");
	private static final String REMOVE_ROWS_WITH_ERRORS_CODE = loadCodeResource("RemoveRowsWithErrors.txt");
	
	private static final String MAPPING_INTERNAL_INITIALIZER_CODE = loadCodeResource("MappingInternalInitializer.txt");
	private static final String MAPPING_REJECT_ROUTER_CODE = loadCodeResource("MappingRejectRouter.txt");
	private static final String MAPPING_REJECT_TRANSFORMER_CODE = loadCodeResource("MappingRejectTransformer.txt");
	
	
	
	/**
	 * This field has no initializer, so static initialization does not overwrite the value that
	 * loadCodeResource calls above may already have stored. Adding "= null" here would silently
	 * erase a recorded load failure. Only the most recent failure is kept. Every getter checks
	 * this field, so one missing template makes all of them throw.
	 */
	private static Exception codeLoadException;

	/**
	 * The resource name is resolved relative to this class's package by Class.getResourceAsStream.
	 * The text is decoded as UTF-8. On IOException the method logs, remembers the exception and
	 * returns null for that template.
	 */
	private static String loadCodeResource(String resourceName) {
		try (InputStream is = WranglerCTLGenerator.class.getResourceAsStream(resourceName)) {
			return StreamUtils.convertStreamToString(is, StandardCharsets.UTF_8.name(), false);
		} catch (IOException e) {
			log.error("Failed to load static CTL code for Wrangler", e);
			codeLoadException = e;
			return null;
		}
		
	}
	
	/**
	 * Climbs parent links until it reaches the CLVFStart. The node must sit somewhere under a
	 * start node, because the loop has no other stop condition. Builders that insert children by
	 * hand therefore set the parent link explicitly.
	 */
	private static CLVFStart getRoot(Node node) {
		while (!(node instanceof CLVFStart)) {
			node = node.jjtGetParent();
		}
		return (CLVFStart) node;
	}
	
	/**
	 * Produces a transform whose only work is copying every input field to the output field of the
	 * same name, then returning ALL.
	 */
	public static String getStarMapTransform() {
		CLVFStart start = new CLVFStart();
		start.addChild(transformFunction(block(
				starMap(),
				returnAll()
				)));
		return print(start);
	}
	
	/**
	 * These operator helpers add children in argument order, and the printed expression keeps that
	 * order. For example, and(a, b) prints with a as the left operand.
	 */
	private static CLVFUnaryNonStatement not(SimpleNode statement) {
		CLVFUnaryNonStatement not = new CLVFUnaryNonStatement();
		not.setOperator(TransformLangParserConstants.NOT);
		not.addChild(statement);
		return not;
	}
	
	private static CLVFOr or(SimpleNode left, SimpleNode right) {
		CLVFOr or = new CLVFOr();
		or.addChild(left);
		or.addChild(right);
		return or;
	}
	
	private static CLVFAnd and(SimpleNode left, SimpleNode right) {
		CLVFAnd and = new CLVFAnd();
		and.addChild(left);
		and.addChild(right);
		return and;
	}
	
	/**
	 * Children are appended in argument order. Calling it with no arguments yields an empty block,
	 * which other methods use as a catch or then body to be filled later.
	 */
	protected static CLVFBlock block(SimpleNode ... statements) {
		CLVFBlock block = new CLVFBlock();
		for (SimpleNode statement : statements) {
			block.addChild(statement);
		}
		return block;
	}
	
	protected static CLVFIfStatement ifStatement(SimpleNode condition, CLVFBlock thenBlock) {
		return ifStatement(condition, thenBlock, null);
	}
	
	/**
	 * Children are condition (0), then-block (1) and an optional else-block (2).
	 * validateNotEmptyTransform relies on this layout: it appends a third child to an if built
	 * here, and that child acts as the else branch.
	 */
	static CLVFIfStatement ifStatement(SimpleNode condition, CLVFBlock thenBlock, CLVFBlock elseBlock) {
		CLVFIfStatement ifStatement = new CLVFIfStatement();
		ifStatement.addChild(condition);
		ifStatement.addChild(thenBlock);
		if (elseBlock != null) {
			ifStatement.addChild(elseBlock);
		}
		
		return ifStatement;
	}
	
	private static CLVFAddNode addition(SimpleNode left, SimpleNode right) {
		CLVFAddNode add = new CLVFAddNode();
		add.addChild(left);
		add.addChild(right);
		return add;
	}
	
	protected static CLVFVariableDeclaration variableDeclaration(TLType type, String name) {
		return variableDeclaration(type, name, null);
	}
	
	protected static CLVFVariableDeclaration variableDeclaration(CLVFType type, String name) {
		return variableDeclaration(type, name, null);
	}
	
	private static CLVFVariableDeclaration variableDeclaration(TLType type, String name, SimpleNode value) {
		return variableDeclaration(type(type), name, value);
	}
	
	/**
	 * The type node becomes child 0 and the optional initial value child 1. setType copies the
	 * declared TLType onto the declaration node, so code that inspects the node sees the type
	 * without reading the child.
	 */
	protected static CLVFVariableDeclaration variableDeclaration(CLVFType type, String name, SimpleNode value) {
		CLVFVariableDeclaration variableDeclaration = new CLVFVariableDeclaration();
		variableDeclaration.addChild(type);
		variableDeclaration.setName(name);
		if (value != null) {
			variableDeclaration.addChild(value);
		}
		variableDeclaration.setType(type.getType());
		
		return variableDeclaration;
	}
	
	/**
	 * All arguments go into a single CLVFArguments child, so an empty argument list still produces
	 * a call with empty parentheses. The function name is not checked here. Names such as
	 * w__markRejectError must exist in the CTL environment that compiles the output.
	 */
	protected static CLVFFunctionCall functionCall(String functionName, SimpleNode ... arguments) {
		CLVFFunctionCall functionCall = new CLVFFunctionCall();
		functionCall.setName(functionName);
		
		CLVFArguments actualArguments = new CLVFArguments();
		for (SimpleNode argument : arguments) {
			actualArguments.addChild(argument);
		}
		functionCall.addChild(actualArguments);
		
		return functionCall;
	}

	/**
	 * Creates an identifier known only by name, not linked to a declaration. It is used for
	 * globals and for variables declared elsewhere in the generated code.
	 */
	static CLVFIdentifier variable(String name) {
		return new CLVFIdentifier(name);
	}
	
	/**
	 * Unlike variable(String), this links the identifier to its declaration node as well as
	 * copying the name.
	 */
	protected static CLVFIdentifier variable(CLVFVariableDeclaration variableDeclaration) {
		CLVFIdentifier variable = new CLVFIdentifier(variableDeclaration.getName());
		variable.setVariable(variableDeclaration);
		return variable;
	}
	
	static CLVFType type(TLType type) {
		return new CLVFType(type);
	}
	
	private static CLVFFunctionDeclaration function(String functionName, TLTypePrimitive returnType, CLVFBlock functionBody) {
		return function(functionName, returnType, new CLVFParameters(), functionBody);
	}
	
	/**
	 * Child order is return type, parameters and body. An empty CLVFParameters comes from the
	 * three-argument overload.
	 */
	protected static CLVFFunctionDeclaration function(String functionName, TLTypePrimitive returnType, CLVFParameters parameters, CLVFBlock functionBody) {
		CLVFFunctionDeclaration function = new CLVFFunctionDeclaration();
		function.setName(functionName);
		function.addChild(type(returnType));
		function.addChild(parameters);
		function.addChild(functionBody);
		return function;
	}
	
	protected static CLVFParameters functionParameters(CLVFVariableDeclaration ... variables) {
		CLVFParameters params = new CLVFParameters();
		for (CLVFVariableDeclaration variable : variables) {
			params.addChild(variable);
		}
		return params;
	}
	
	/**
	 * Integer return type, matching the bodies built here, which end by returning ALL or SKIP.
	 */
	protected static CLVFFunctionDeclaration transformFunction(CLVFBlock functionBody) {
		return function("transform", TLTypePrimitive.INTEGER, functionBody);
	}

	private static CLVFFunctionDeclaration initFunction(CLVFBlock functionBody) {
		return function("init", TLTypePrimitive.BOOLEAN, functionBody);
	}


	/**
	 * The literal's image is the CTL constant name ALL rather than a number. It is still typed as
	 * an integer literal, so it prints as the bare word.
	 */
	protected static CLVFReturnStatement returnAll() {
		CLVFReturnStatement returnStatement = new CLVFReturnStatement();
        CLVFLiteral literal = integerLiteral("ALL");
        returnStatement.addChild(literal);
		return returnStatement;
	}

	/**
	 * Generated code returns SKIP only in filterExpressionTransform, where it drops a row; ALL
	 * passes the row on.
	 */
	private static CLVFReturnStatement returnSkip() {
		CLVFReturnStatement returnStatement = new CLVFReturnStatement();
        CLVFLiteral literal = integerLiteral("SKIP");
        returnStatement.addChild(literal);
		return returnStatement;
	}

	private static CLVFReturnStatement returnTrue() {
		CLVFReturnStatement returnStatement = new CLVFReturnStatement();
        CLVFLiteral literal = booleanLiteral("true");
        returnStatement.addChild(literal);
		return returnStatement;
	}

	protected static CLVFReturnStatement returnExpr(SimpleNode expression) {
		CLVFReturnStatement returnStatement = new CLVFReturnStatement();
		returnStatement.addChild(expression);
		return returnStatement;
	}

	/**
	 * The image "null" is paired with the NULL_LITERAL token kind, so it prints as the CTL null
	 * keyword and not as a quoted string.
	 */
	private static CLVFLiteral nullLiteral() {
		CLVFLiteral literal = new CLVFLiteral();
		literal.setType(TLTypePrimitive.NULL);
		literal.setValue(TransformLangParserConstants.NULL_LITERAL, "null");
		return literal;
	}

	protected static CLVFLiteral integerLiteral(String value) {
		CLVFLiteral literal = new CLVFLiteral();
		literal.setValue(TransformLangParserConstants.INTEGER_LITERAL, value);
		literal.setType(TLTypePrimitive.INTEGER);
		return literal;
	}

	private static CLVFLiteral longLiteral(String value) {
		CLVFLiteral literal = new CLVFLiteral();
		literal.setValue(TransformLangParserConstants.LONG_LITERAL, value);
		literal.setType(TLTypePrimitive.LONG);
		return literal;
	}

	private static CLVFLiteral decimalLiteral(String value) {
		CLVFLiteral literal = new CLVFLiteral();
		literal.setValue(TransformLangParserConstants.DECIMAL_LITERAL, value);
		literal.setType(TLTypePrimitive.DECIMAL);
		return literal;
	}

	/**
	 * Skips escape processing, so backslashes and other characters of a regular expression reach
	 * the literal exactly as given.
	 */
	static CLVFLiteral regexPatternLiteral(String value) {
		return stringLiteral(value, false);
	}

	static CLVFLiteral stringLiteral(String value) {
		return stringLiteral(value, true);
	}

	/**
	 * When enabled, the value first goes through StringUtils.stringToSpecCharStrict and only then
	 * becomes the literal image. Regex literals and the value in getFirstRecordTransform bypass
	 * this step.
	 */
	private static CLVFLiteral stringLiteral(String value, boolean enableCtlEscapeSequences) {
		CLVFLiteral literal = new CLVFLiteral();
		if (enableCtlEscapeSequences) {
			value = StringUtils.stringToSpecCharStrict(value);
		}
		literal.setValue(TransformLangParserConstants.STRING_LITERAL, value);
		literal.setType(TLTypePrimitive.STRING);
		return literal;
	}

	/**
	 * Builds a list literal, not a map. Each element goes through stringLiteral with escape
	 * processing, and an empty collection yields an empty list literal.
	 */
	static CLVFListOfLiterals stringListLiteral(Collection<String> values) {
		CLVFListOfLiterals list = new CLVFListOfLiterals();
		list.setMap(false);
		for (String value : values) {
			list.addChild(stringLiteral(value));
		}
		
		return list;
	}

	private static CLVFLiteral booleanLiteral(String value) {
		CLVFLiteral literal = new CLVFLiteral();
		literal.setValue(TransformLangParserConstants.BOOLEAN_LITERAL, value);
		literal.setType(TLTypePrimitive.BOOLEAN);
		return literal;
	}
	
	private static CLVFLiteral datetimeLiteral(String value) {
		CLVFLiteral literal = new CLVFLiteral();
		literal.setValue(TransformLangParserConstants.DATETIME_LITERAL, value);
		literal.setType(TLTypePrimitive.DATETIME);
		return literal;
	}
	
	/**
	 * The map flag makes this an empty map literal. getTargetMapperCode uses it to reset w__errors
	 * on the output.
	 */
	static CLVFListOfLiterals emptyMapLiteral() {
		CLVFListOfLiterals list = new CLVFListOfLiterals();
		list.setMap(true);
		return list;
	}
	
	protected static CLVFAssignment assignment(SimpleNode left, SimpleNode right) {
		CLVFAssignment assignment = new CLVFAssignment();
		assignment.addChild(left);
		assignment.addChild(right);
		return assignment;
	}
	
	/**
	 * Always addresses record 0 of the chosen direction. "in" and "out" select the discriminator,
	 * and the output flag must match it for the printer and later rewriting.
	 */
	private static CLVFFieldAccessExpression fieldExpression(boolean input, String fieldName) {
		CLVFFieldAccessExpression fieldAccess = new CLVFFieldAccessExpression();
		fieldAccess.setFieldName(fieldName);
		if (input) {
			fieldAccess.setDiscriminator("in");
			fieldAccess.setOutput(false);
		} else {
			fieldAccess.setDiscriminator("out");
			fieldAccess.setOutput(true);
		}
		fieldAccess.setRecordId(0);
		return fieldAccess;
	}
	
	static CLVFFieldAccessExpression inputField(String fieldName) {
		return fieldExpression(true, fieldName);
	}
	
	static CLVFFieldAccessExpression outputField(String fieldName) {
		return fieldExpression(false, fieldName);
	}

	/**
	 * Also sets the node's static type from the engine metadata of the field. Code that inspects
	 * the assignment target can then see the field's real type.
	 */
	static CLVFFieldAccessExpression outputField(MMetadataField field) {
		CLVFFieldAccessExpression outputField = outputField(field.getName());
		outputField.setType(TLTypePrimitive.fromCloverType(field.toEngineMetadataField()));
		return outputField;
	}
	
	/**
	 * Typed as RECORD. portNum picks the record: getLookupOutputTransform reads port 1 this way.
	 * The wildcard flag turns the access into an all-fields reference, which starMap uses.
	 */
	private static CLVFFieldAccessExpression recordExpression(boolean input, int portNum, boolean wildcard) {
		CLVFFieldAccessExpression fieldAccess = new CLVFFieldAccessExpression();
		fieldAccess.setType(TLType.RECORD);
		
		if (input) {
			fieldAccess.setDiscriminator("in");
			fieldAccess.setOutput(false);
		} else {
			fieldAccess.setDiscriminator("out");
			fieldAccess.setOutput(true);
		}
		
		fieldAccess.setRecordId(portNum);
		fieldAccess.setWildcard(wildcard);
		
		return fieldAccess;
	}
	
	protected static CLVFFieldAccessExpression inputRecord(int portNum) {
		return recordExpression(true, portNum, false);
	}
	
	protected static CLVFFieldAccessExpression inputRecord() {
		return inputRecord(0);
	}
	
	protected static CLVFFieldAccessExpression outputRecord(int portNum) {
		return recordExpression(false, portNum, false);
	}

	protected static CLVFFieldAccessExpression outputRecord() {
		return outputRecord(0);
	}
	
	protected static CLVFFieldAccessExpression inputRecordStar() {
		return recordExpression(true, 0, true);
	}

	protected static CLVFFieldAccessExpression outputRecordStar() {
		return recordExpression(false, 0, true);
	}
	
	/**
	 * Assigns the whole input record to the output record field by field. Transform bodies put
	 * this first so later statements overwrite only the fields a step changes.
	 */
	private static CLVFAssignment starMap() {
		CLVFFieldAccessExpression left = outputRecordStar();
		CLVFFieldAccessExpression right = inputRecordStar();
		return assignment(left, right);
	}

	private static CLVFComparison equal(SimpleNode left, SimpleNode right) {
		CLVFComparison equal = new CLVFComparison();
		equal.setOperator(TransformLangParserConstants.EQUAL);
		equal.addChild(left);
		equal.addChild(right);
		return equal;
	}
	
	private static CLVFComparison notEqual(SimpleNode left, SimpleNode right) {
		CLVFComparison notEqual = new CLVFComparison();
		notEqual.setOperator(TransformLangParserConstants.NON_EQUAL);
		notEqual.addChild(left);
		notEqual.addChild(right);
		return notEqual;
	}
	
	protected static CLVFComparison lessThan(SimpleNode left, SimpleNode right) {
		CLVFComparison lt = new CLVFComparison();
		lt.setOperator(TransformLangParserConstants.LESS_THAN);
		lt.addChild(left);
		lt.addChild(right);
		return lt;
	}
	
	/**
	 * Each template getter throws AldetecRuntimeException if any template failed to load, not only
	 * its own. Otherwise it returns the text read at class initialization.
	 */
	public static String getSourceTypeConverterCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for CSV source", codeLoadException);
		}
		return SOURCE_TYPE_CONVERTER_CODE;
	}

	public static String getSubgraphSourceTypeConverterCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for subgraph source", codeLoadException);
		}
		return SUBGRAPH_SOURCE_TYPE_CONVERTER_CODE;
	}
	
	public static String getSourceRowNumFillerCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for subgraph source", codeLoadException);
		}
		return SOURCE_ROW_NUM_FILLER_CODE;
	}

	public static String getFileTargetRejectRouterCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		return FILE_TARGET_REJECT_ROUTER_CODE;
	}
	
	public static String getFileTargetFailCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		return FILE_TARGET_FAIL_CODE;
	}
	
	public static String getConnectorTargetFailRouterCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		return CONNECTOR_TARGET_FAIL_ROUTER_CODE;
	}
	
	/**
	 * Fills the connector fail template with one line per non-internal field, such as a tab
	 * followed by columnLabels['amount'] = 'Amt'; and a newline. Single quotes inside a label are
	 * backslash-escaped, so a label Cust's becomes Cust\'s. The template must contain the
	 * placeholder on its own line, indented by exactly one tab, or nothing is replaced. The
	 * metadata must contain at least one non-internal field not named wranglerId, because that
	 * field's label fills the second placeholder.
	 */
	public static String getConnectorTargetFailCode(MMetadata metadata) {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		
		MMetadataField firstNonWranglerField = null;
		StringBuilder columnLabelsFilling = new StringBuilder();
		for (MMetadataField field : metadata.getFields()) {
			if (field.isInternal()) {
				continue;
			}
			
			columnLabelsFilling.append(indent).append("columnLabels['");
			columnLabelsFilling.append(field.getName()).append("'] = '");
			columnLabelsFilling.append(field.getLabelOrName().replace("'", "\\'")).append("';\n");
			
			// Remembers the first non-internal field other than wranglerId, in metadata order.
			// Only that field supplies the label for <REPLACE_FIRST_FIELD_LABEL_HERE>.
			if (firstNonWranglerField == null && !field.getName().equals("wranglerId")) {
				firstNonWranglerField = field;
			}
		}
		
		String ctl = CONNECTOR_TARGET_FAIL_CODE;
		// String.replace replaces every occurrence. If the placeholder appears twice, both copies
		// receive the full list of label assignments.
		ctl = ctl.replace(indent + "<FILL_FIELD_LABELS_HERE>\n", columnLabelsFilling);
		ctl = ctl.replace("<REPLACE_FIRST_FIELD_LABEL_HERE>", firstNonWranglerField.getLabelOrName().replace("'", "\\'"));
		
		return ctl.toString();
	}
	
	public static String getConnectorTargetRejectRouterCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		return CONNECTOR_TARGET_REJECT_ROUTER_CODE;
	}

	public static String getConnectorTargetRejectMergeCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		return CONNECTOR_TARGET_REJECT_MERGE_CODE;
	}

	public static String getTargetRejectTransformerCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for target", codeLoadException);
		}
		return TARGET_REJECT_TRANSFORMER_CODE;
	}

	public static String getRemoveRowsWithErrorsCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code for filter", codeLoadException);
		}
		return REMOVE_ROWS_WITH_ERRORS_CODE;
	}
	
	public static String getMappingInternalInitializerCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code mapping internal initializer", codeLoadException);
		}
		return MAPPING_INTERNAL_INITIALIZER_CODE;
	}
	
	public static String getMappingRejectRouterCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code mapping output", codeLoadException);
		}
		return MAPPING_REJECT_ROUTER_CODE;
	}
	
	public static String getMappingRejectTransformerCode() {
		if (codeLoadException != null) {
			throw new AldetecRuntimeException("Failed to load CTL code mapping reject output", codeLoadException);
		}
		return MAPPING_REJECT_TRANSFORMER_CODE;
	}
	
	/**
	 * Builds the target mapping transform. It uses step number TARGET_MAPPER_STEP_NUMBER and name
	 * "Target mapping", with no conditions and an empty used-field list. Mappings are walked in
	 * the SortedMap's key order, so statements appear sorted by target field name. Each target
	 * field must exist in targetMetadata, because getField is dereferenced for the nullability and
	 * type checks.
	 */
	public static String getTargetMapperCode(SortedMap<String, WTargetMapper.WTargetColumnMappedValue> mappings, DataRecordMetadata targetMetadata) {

		final CLVFStart start = createStart(GraphModelUtils.TARGET_MAPPER_STEP_NUMBER, "Target mapping", null, null, Collections.emptyList());
		final List<SimpleNode> statements = new ArrayList<>();

		// Internal fields are copied from input to output one by one, except w__errors. That field
		// is reset to an empty map so the output carries only errors that w__copyError and the
		// reject marking below add for mapped columns.
		for (String internalField : MMetadataField.INTERNAL_FIELDS) {
			if (internalField.equals("w__errors")) {
				statements.add(assignment(outputField(internalField), emptyMapLiteral()));
			} else {
				statements.add(assignment(outputField(internalField), inputField(internalField)));
			}
		}

		final String variableRequiredValueMissing = "requiredValueMissing";
		// The reject message is declared once at the top of the transform body. Each
		// required-column check then references it by name instead of repeating the text.
		statements.add(variableDeclaration(TLTypePrimitive.STRING, variableRequiredValueMissing, stringLiteral("Missing value of required column")));

	    for (Map.Entry<String, WTargetMapper.WTargetColumnMappedValue> mapping : mappings.entrySet()) {
	    	String targetField = mapping.getKey();
	    	WTargetMapper.WTargetColumnMappedValue mappedValue = mapping.getValue();

	    	// Only job-column mappings into non-nullable target fields get a null check. A null
	    	// input marks a reject error on the target field name. The value assignment that
	    	// follows still runs, so the check adds an error rather than stopping the row.
	    	if (!targetMetadata.getField(targetField).isNullable()
	    			&& mappedValue.getType() == WTargetMapper.WTargetColumnMappedValueType.JOB_COLUMN) {
	    		String jobField = mappedValue.getValue();
	    		SimpleNode nullCondition = equal(inputField(jobField), nullLiteral());
	    		CLVFBlock markRejectBlock = block(
						markRejectErrorFunction(variable(variableRequiredValueMissing), stringLiteral(targetField)));
	    		statements.add(ifStatement(nullCondition, markRejectBlock));
	    	}

	    	if (mappedValue.getType() == WTargetMapper.WTargetColumnMappedValueType.JOB_COLUMN) {
	    		String jobField = mappedValue.getValue();
	    		// With convertToString, the value is fetched through w__getFieldAsString using the
	    		// job field name as a string. Otherwise the input field is assigned directly,
	    		// which keeps its type.
	    		if (mappedValue.isConvertToString()) {
	    			statements.add(assignment(outputField(targetField),
	    					functionCall("w__getFieldAsString", inputRecord(), stringLiteral(jobField))));
	    		} else {
	    			statements.add(assignment(outputField(targetField), inputField(jobField)));
	    		}

	    		// After each job-column assignment, any error recorded on the job field is copied
	    		// onto the target field, because w__errors was cleared above.
	    		statements.add(functionCall("w__copyError",
	    						inputRecord(), stringLiteral(jobField),
	    						outputRecord(), stringLiteral(targetField)));

	    	} else if (mappedValue.getType() == WTargetMapper.WTargetColumnMappedValueType.CONSTANT) {
	    		// Constants are unquoted with StringUtils.unquote and then turned into a literal
	    		// of the target field's type by getLiteral. A target type that getLiteral does not
	    		// handle throws IllegalArgumentException.
	    		String ctlConstant = StringUtils.unquote(mappedValue.getValue());
	    		MMetadataFieldType targetFieldType = MMetadataFieldType.fromEngineType(targetMetadata.getField(targetField).getDataType());
	    		statements.add( assignment(outputField(targetField), getLiteral(ctlConstant, targetFieldType)) );
	    	} else {
	    		throw new IllegalArgumentException("unknown type of mapped value: " + mappedValue.getType().name());
	    	}
		}

		statements.add(returnAll());
		start.addChild(transformFunction(block(statements.toArray(new SimpleNode[statements.size()]))));
		return print(start);
	}

	/**
	 * For exactly one target, returns a reference to the targetFieldName variable instead of a
	 * literal. Any generated code using the result must then declare that variable, as
	 * createCommonStructure does when it gets a single target. Otherwise each name becomes a
	 * string literal, for example [a, b] gives 'a' and 'b'. An empty list gives an empty result,
	 * which means no marking calls are generated.
	 */
	private static List<SimpleNode> toTargetFieldList(List<String> targetFields) {
		if (targetFields.size() == 1) {
			return Collections.singletonList(variable("targetFieldName"));
		} else {
			List<SimpleNode> listOfStringLiterals = new ArrayList<>();
			for (String value : targetFields) {
				listOfStringLiterals.add( stringLiteral(value) );
			}
			return listOfStringLiterals;
		}
	}
	
	/**
	 * Builds a try/catch with an empty catch body. injectErrorFixingByTypeConversion fills that
	 * body itself.
	 */
	private static CLVFTryCatchStatement tryCatchEmpty() {
		return tryCatch(null, null, null);
	}
	
	/**
	 * Children are try block (0), exception variable declaration (1) and catch block (2); other
	 * methods reach the blocks by these indices. For each target, the catch calls
	 * w__markRuntimeError with input record, output record, target, exception, used-field list,
	 * optional prefix, stepNum and stepName. With a prefix that is eight arguments, without one
	 * seven. When usedInputFieldsVariableName is null, targetFields is ignored and the catch stays
	 * empty.
	 */
	private static CLVFTryCatchStatement tryCatch(String usedInputFieldsVariableName, List<SimpleNode> targetFields, String errorMessagePrefix) {

		CLVFTryCatchStatement tryCatch = new CLVFTryCatchStatement();
		CLVFBlock tryBlock = new CLVFBlock();
		CLVFVariableDeclaration exceptionVariable = variableDeclaration(TLType.CTL_EXCEPTION_RECORD, EXCEPTION_VARIABLE_NAME);
		CLVFBlock catchBody = block();
		
		if (usedInputFieldsVariableName != null) {
			for (SimpleNode targetField : targetFields) {
				List<SimpleNode> arguments = new ArrayList<>();
				arguments.add(inputRecord());
				arguments.add(outputRecord());
				arguments.add(targetField);
				arguments.add(variable(EXCEPTION_VARIABLE_NAME));
				arguments.add(variable(usedInputFieldsVariableName));
				if (errorMessagePrefix != null) {
					arguments.add(stringLiteral(errorMessagePrefix));
				}
				arguments.add(variable(WranglerCTLGenerator.STEP_NUM_VARIABLE)); // stepNum
				arguments.add(variable(WranglerCTLGenerator.STEP_NAME_VARIABLE)); // stepName				
				CLVFFunctionCall functionCall = functionCall("w__markRuntimeError", arguments.toArray(new SimpleNode[arguments.size()]));
				catchBody.addChild(functionCall);
			}
		}

		tryCatch.addChild(tryBlock);
		tryCatch.addChild(exceptionVariable);
		tryCatch.addChild(catchBody);
		return tryCatch;
	}

	/**
	 * The catch marks runtime errors with the group prefix and then returns ALL, so a failing
	 * condition leaves the row passing through unchanged by this step. What happens in the try
	 * block depends on the step's position within its group.
	 */
	private static CLVFTryCatchStatement createGroupCondition(StepContext.StepGroupPosition stepGroupPosition,
			ParsedExpression groupCondition, List<String> targetFields) {
		CLVFTryCatchStatement tryCatch = tryCatch(USED_INPUT_FIELD_NAMES_GROUP_CONDITION_VARIABLE, toTargetFieldList(targetFields), GROUP_CONDITION_ERROR_PREFIX);
		CLVFBlock tryBlock = (CLVFBlock) tryCatch.jjtGetChild(0);
		CLVFBlock catchBlock = (CLVFBlock) tryCatch.jjtGetChild(2);
		catchBlock.addChild(returnAll());

		switch (stepGroupPosition) {
			// Only and first steps evaluate the condition into evaluatedGroupCondition, using
			// WranglerRewriter on the try block. A false result returns ALL, skipping the step's
			// work for that row but keeping the row. InputFieldValidator.insertValidityChecks is
			// then applied with the group-condition field list and prefix.
			case ONLY_STEP_OF_GROUP:
			case FIRST_STEP_OF_GROUP:
				CLVFVariableDeclaration declConditionResult = variableDeclaration(TLTypePrimitive.BOOLEAN, "evaluatedGroupCondition");
				tryBlock.addChild(declConditionResult);

				WranglerRewriter.rewrite(groupCondition.getStart(), tryBlock, declConditionResult);

				// A first step also stores the evaluated result in the output
				// w__stepGroupCondition field. Later steps in the same group read it from their
				// input instead of re-evaluating the condition.
				if (stepGroupPosition == StepContext.StepGroupPosition.FIRST_STEP_OF_GROUP) {
					tryBlock.addChild( assignment(fieldExpression(false, "w__stepGroupCondition"), variable(declConditionResult.getName())) );
				}

				tryBlock.addChild(ifStatement(not(variable(declConditionResult.getName())), block(returnAll())));
				InputFieldValidator.insertValidityChecks(tryBlock, variable(USED_INPUT_FIELD_NAMES_GROUP_CONDITION_VARIABLE), toTargetFieldList(targetFields), GROUP_CONDITION_ERROR_PREFIX);
				
				// The default false is inserted at index 0 only after the evaluation is built, so
				// it runs before the evaluation. If evaluation throws, the output flag stays
				// false. The parent link is set by hand so that upward walks such as getRoot work
				// from the inserted node.
				if (stepGroupPosition == StepContext.StepGroupPosition.FIRST_STEP_OF_GROUP) {
					CLVFAssignment defaultValueAssignment = assignment(fieldExpression(false, "w__stepGroupCondition"), booleanLiteral("false"));
					defaultValueAssignment.jjtSetParent(tryBlock);
					tryBlock.insertChild(defaultValueAssignment, 0);
				}

				break;
			// Intermediate steps do not re-evaluate the condition. They skip their work whenever
			// the flag passed along on the input record is false.
			case INTERMEDIATE_STEP_OF_GROUP:
				tryBlock.addChild(ifStatement(not(fieldExpression(true, "w__stepGroupCondition")), block(returnAll())));
				break;
			// Last steps clear the output flag to null, so it does not flow past the group, and
			// then still test the input flag. This case falls through into the empty default,
			// which has no effect.
			case LAST_STEP_OF_GROUP:
				tryBlock.addChild(assignment(fieldExpression(false, "w__stepGroupCondition"), nullLiteral()));
				tryBlock.addChild(ifStatement(not(fieldExpression(true, "w__stepGroupCondition")), block(returnAll())));
			default:
		}

		return tryCatch;
	}

	/**
	 * Same structure as the group condition, but the result lives only in the local
	 * evaluatedStepCondition and is not passed to later steps. A false or failing condition
	 * returns ALL, leaving the row untouched by this step.
	 */
	private static CLVFTryCatchStatement createStepCondition(ParsedExpression stepCondition, List<String> targetFields) {
		CLVFTryCatchStatement tryCatch = tryCatch(USED_INPUT_FIELD_NAMES_STEP_CONDITION_VARIABLE, toTargetFieldList(targetFields), STEP_CONDITION_ERROR_PREFIX);
		CLVFBlock tryBlock = (CLVFBlock) tryCatch.jjtGetChild(0);
		CLVFBlock catchBlock = (CLVFBlock) tryCatch.jjtGetChild(2);
		catchBlock.addChild(returnAll());

		CLVFVariableDeclaration declConditionResult = variableDeclaration(TLTypePrimitive.BOOLEAN, "evaluatedStepCondition");
		tryBlock.addChild(declConditionResult);

		WranglerRewriter.rewrite(stepCondition.getStart(), tryBlock, declConditionResult);

		tryBlock.addChild(ifStatement(not(WranglerCTLGenerator.variable(declConditionResult.getName())), block(returnAll())));
		InputFieldValidator.insertValidityChecks(tryBlock, WranglerCTLGenerator.variable(USED_INPUT_FIELD_NAMES_STEP_CONDITION_VARIABLE),
				toTargetFieldList(targetFields), STEP_CONDITION_ERROR_PREFIX);

		return tryCatch;
	}
	
	
	private static CLVFBlock createCommonStructure(String targetField, StepContext stepContext, List<String> usedInputFieldNames) {
		return createCommonStructure(Collections.singletonList(targetField), stepContext, usedInputFieldNames);
	}


	/**
	 * Builds the whole program for a step and returns the empty main try block for the caller to
	 * fill. The transform body holds starMap, then targetFieldName when there is exactly one
	 * target, then try/catches in order group, step and main, then return ALL. The returned
	 * block's parent is the main try/catch and that node's parent is the transform body;
	 * getLookupOutputTransform and getReplaceErrorsTransform rely on this nesting. The main catch
	 * only marks runtime errors and does not return, so execution continues to the final return
	 * ALL.
	 */
	private static CLVFBlock createCommonStructure(List<String> targetFields, StepContext stepContext, List<String> usedInputFieldNames) {

		List<CLVFTryCatchStatement> tryCatches = new ArrayList<>();

		// Group condition
		List<String> usedInputFieldsInGroupCondition = null;
		try {
			// ExpressionParser.parse yields null when there is no condition, and then no group
			// try/catch or field list is generated. Any RuntimeException while parsing or building
			// this condition is rethrown as GroupConditionException, so callers can tell which
			// condition was bad.
			ParsedExpression groupCondition = ExpressionParser.parse(stepContext.getGroupCondition(), stepContext.getInputMetadata());
			// optimize no grouping by skipping the condition evaluation as it will always result in true
			if (groupCondition != null) {
				usedInputFieldsInGroupCondition = InputFieldFinder.findUsedInputFields(groupCondition.getStart(), stepContext.getInputMetadata());
				tryCatches.add(createGroupCondition(stepContext.getStepGroupPosition(), groupCondition, targetFields));
			}
		} catch (RuntimeException e) {
			throw new GroupConditionException(e);
		}

		// Step condition
		List<String> usedInputFieldsInStepCondition = null;
		try {
			// Same handling as the group condition, but failures surface as
			// StepConditionException.
			ParsedExpression stepCondition = ExpressionParser.parse(stepContext.getStepCondition(), stepContext.getInputMetadata());
			if (stepCondition != null) {
				usedInputFieldsInStepCondition = InputFieldFinder.findUsedInputFields(stepCondition.getStart(), stepContext.getInputMetadata());
				tryCatches.add(createStepCondition(stepCondition, targetFields));
			}
		} catch (RuntimeException e) {
			throw new StepConditionException(e);
		}

		// The start node is created after both conditions are parsed because it must declare their
		// used-field lists. The try/catches built above are attached to it later through the
		// transform function.
		CLVFStart start = createStart(stepContext.getStepNum(), stepContext.getStepName(), usedInputFieldsInGroupCondition, usedInputFieldsInStepCondition, usedInputFieldNames);

		CLVFBlock transformFunctionBody = block(starMap());

		List<SimpleNode> targetFieldsToMarkAsError = toTargetFieldList(targetFields);
		// targetFieldName is declared only for a single target, which matches toTargetFieldList
		// returning a reference to this variable only in that case.
		if (targetFields.size() == 1) {
			CLVFVariableDeclaration targetFieldVariable = variableDeclaration(TLTypePrimitive.STRING, TARGET_FIELD_VARIABLE, stringLiteral( targetFields.get(0)));
			transformFunctionBody.addChild(targetFieldVariable);
		}

		CLVFTryCatchStatement tryCatchForMainExpression = tryCatch(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE, targetFieldsToMarkAsError, null);
		tryCatches.add(tryCatchForMainExpression);

		for (CLVFTryCatchStatement tryCatch : tryCatches) {
			transformFunctionBody.addChild(tryCatch);
		}

		transformFunctionBody.addChild(returnAll());
		start.addChild(transformFunction(transformFunctionBody));

		return (CLVFBlock) tryCatchForMainExpression.jjtGetChild(0);
	}

	/**
	 * Variant with no group or step condition lists, so only the expression field list is declared
	 * besides stepNum and stepName.
	 */
	private static CLVFStart createStart(StepContext stepContext, List<String> usedInputFieldsInExpression) {
		return createStart(stepContext.getStepNum(),
                stepContext.getStepName(),
                null,
                null,
                usedInputFieldsInExpression
		);
	}

	/**
	 * Declares top-level globals that generated calls pass to the w__ helper functions. For step 3
	 * named Trim, these are stepNum = 3 and stepName = "Trim". The condition field lists are
	 * declared only when non-null. The expression list is always declared and must not be null,
	 * since stringListLiteral iterates it.
	 */
	private static CLVFStart createStart(int stepNum, String stepName, List<String> usedInputFieldsInGroupCondition,
                                         List<String> usedInputFieldsInStepCondition, List<String> usedInputFieldsInExpression) {
		CLVFStart start = new CLVFStart();
		start.addChild(variableDeclaration(TLTypePrimitive.INTEGER, STEP_NUM_VARIABLE,
                integerLiteral(Integer.toString(stepNum))));
		start.addChild(variableDeclaration(TLTypePrimitive.STRING, STEP_NAME_VARIABLE,
                stringLiteral(stepName)));

		if (usedInputFieldsInGroupCondition != null) {
			start.addChild(variableDeclaration(
					TLType.createList(TLTypePrimitive.STRING),
					USED_INPUT_FIELD_NAMES_GROUP_CONDITION_VARIABLE,
					stringListLiteral(usedInputFieldsInGroupCondition)));
		}

		if (usedInputFieldsInStepCondition != null) {
			start.addChild(variableDeclaration(
					TLType.createList(TLTypePrimitive.STRING),
					USED_INPUT_FIELD_NAMES_STEP_CONDITION_VARIABLE,
					stringListLiteral(usedInputFieldsInStepCondition)));
		}

		start.addChild(variableDeclaration(
				TLType.createList(TLTypePrimitive.STRING),
				USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE,
				stringListLiteral(usedInputFieldsInExpression)));
		return start;
	}
	
	static CLVFIfStatement inputFieldValidityCheck(String inputFieldName, SimpleNode usedInputFieldsNames, List<SimpleNode> targetFields) {
		return inputFieldValidityCheck(inputFieldName, usedInputFieldsNames, targetFields, null);
	}

	/**
	 * Variant that returns ALL after marking, which stops the rest of the transform for a row
	 * whose input field has an error.
	 */
	static CLVFIfStatement inputFieldValidityCheck(String inputFieldName, SimpleNode usedInputFieldsNames, List<SimpleNode> targetFields, String errorMessagePrefix) {
		return inputFieldValidityCheck(inputFieldName, usedInputFieldsNames, targetFields, errorMessagePrefix, true);
	}
	
	/**
	 * Builds a check that marks all target fields with an invalid field usage error
	 * when the given input field has an error.
	 */
	static CLVFIfStatement inputFieldValidityCheck(String inputFieldName,
			SimpleNode usedInputFieldsNames, List<SimpleNode> targetFields, String errorMessagePrefix, boolean returnWhenInvalid) {
		// The generated if tests w__isError on the input field. For each target, its body calls
		// w__markInvalidFieldUsageError with in, out, target, the input field name, the used-field
		// list, an optional prefix, stepNum and stepName. returnWhenInvalid decides whether return
		// ALL closes the body. validateNotEmptyTransform passes false so that it can attach an
		// else branch.
		CLVFFunctionCall condition = functionCall("w__isError", inputRecord(), stringLiteral(inputFieldName));
		CLVFBlock body = block();
		
		for (SimpleNode targetField : targetFields) {
			List<SimpleNode> arguments = new ArrayList<>();
			arguments.add(inputRecord());
			arguments.add(outputRecord());
			arguments.add(targetField);
			arguments.add(stringLiteral(inputFieldName));
			arguments.add(usedInputFieldsNames);
			if (errorMessagePrefix != null) {
				arguments.add(stringLiteral(errorMessagePrefix));
			}
			arguments.add(variable(STEP_NUM_VARIABLE)); // stepNum
			arguments.add(variable(STEP_NAME_VARIABLE)); // stepName
			CLVFFunctionCall functionCall = functionCall("w__markInvalidFieldUsageError", arguments.toArray(new SimpleNode[arguments.size()]));
			body.addChild(functionCall);
		}
		if (returnWhenInvalid) {
			body.addChild(returnAll());
		}
		
		return ifStatement(condition, body);
	}
	
	/**
	 * Uses the targetFieldName variable as the target, so it may only appear where that variable
	 * is declared, that is in single-target structures.
	 */
	private static CLVFFunctionCall markRejectErrorFunction(SimpleNode rejectMessage) {
		return markRejectErrorFunction(rejectMessage, variable(TARGET_FIELD_VARIABLE));
	}

	private static CLVFFunctionCall markRejectErrorFunction(SimpleNode rejectMessage, SimpleNode targetField) {
		// Defaults the used-field list to the usedInputFieldNamesInExpression global that
		// createStart always declares.
		return markRejectErrorFunction(rejectMessage, targetField, variable(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE));
	}
	
	/**
	 * Argument order expected by w__markRejectError: input record, output record, target field,
	 * message, used-field list, stepNum and stepName.
	 */
	private static CLVFFunctionCall markRejectErrorFunction(SimpleNode rejectMessage, SimpleNode targetField, SimpleNode usedInputFieldNames) {
		return functionCall("w__markRejectError",
				inputRecord(),
				outputRecord(),
				targetField,
				rejectMessage,
				usedInputFieldNames,
                WranglerCTLGenerator.variable(STEP_NUM_VARIABLE),
				WranglerCTLGenerator.variable(STEP_NAME_VARIABLE));
	}

	/**
	 * Appends an if with an empty then-block to the given block and returns that then-block, so
	 * the caller's statements run only when the condition holds.
	 */
	private static CLVFBlock createConditionalBlock(CLVFBlock block, SimpleNode condition) {
		CLVFBlock insideIfBlock = new CLVFBlock();
		CLVFIfStatement ifStatement = ifStatement(condition, insideIfBlock);
		
		block.addChild(ifStatement);
		
		return insideIfBlock;
	}
	
	/**
	 * Wraps w__getRawValue in a cast to string. The type literal carries both the STRING_VAR token
	 * kind and the TLType STRING, which the two setType overloads store separately.
	 */
	protected static CLVFCastFunction rawValueAsString(String fieldName) {
		CLVFCastFunction cast = new CLVFCastFunction();
		CLVFFunctionCall getRawValue = functionCall("w__getRawValue", inputRecord(), stringLiteral(fieldName));
		cast.addChild(getRawValue);
		CLVFVariableTypeLiteral typeLiteral = new CLVFVariableTypeLiteral(TransformLangParserConstants.STRING_VAR);
		typeLiteral.setType(TransformLangParserConstants.STRING_VAR);
		typeLiteral.setType(TLTypePrimitive.STRING);
		cast.addChild(typeLiteral);
		return cast;
	}
	
	public static String getGenericExpressionTransform(String targetField, String expression, StepContext stepContext) {
		return print(genericExpressionTransform(targetField, expression, stepContext));
	}
	
	/**
	 * Parses the expression against the input metadata and collects the input fields it reads. It
	 * then builds the common structure for one target and rewrites the expression into the main
	 * try block. The CLVFStart is returned instead of printed so that callers such as
	 * injectErrorFixingByTypeConversion can still change the tree.
	 */
	public static CLVFStart genericExpressionTransform(String targetField, String expression, StepContext stepContext) {
		ParsedExpression parsedExpression = ExpressionParser.parse(expression, stepContext.getInputMetadata());
		List<String> usedInputFieldsInExpression = InputFieldFinder.findUsedInputFields(parsedExpression.getStart(), stepContext.getInputMetadata());
		CLVFBlock expressionTryBlock = createCommonStructure(targetField, stepContext, usedInputFieldsInExpression);
		translateExpressionToBlock(targetField, parsedExpression, expressionTryBlock, stepContext);
		
		return getRoot(expressionTryBlock);
	}
	
	/**
	 * Builds a transform that recomputes a field only for rows whose value has an error. Two cases
	 * depend on whether the replacement expression reads the target field itself.
	 */
	public static String getReplaceErrorsTransform(String fieldName, String expression, StepContext stepContext) {
		ParsedExpression parsedExpression = ExpressionParser.parse(expression, stepContext.getInputMetadata());
		CLVFStartExpression expressionRootNode = parsedExpression.getStart();
		List<String> usedInputFields = InputFieldFinder.findUsedInputFields(expressionRootNode, stepContext.getInputMetadata());
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, usedInputFields);
		
		// Self-referencing case. The single w__markRuntimeError call at index 0 of the main catch
		// is replaced by w__markErrorRepeated with the same kind of arguments. The expression then
		// runs only for storage or reject errors on the field, and ToStringRewriter.rewrite is
		// applied to the expression tree with the field name before it is translated.
		if (usedInputFields.contains(fieldName)) {
			((CLVFBlock) tryBlock.jjtGetParent().jjtGetChild(2)).removeChild(0);
			
			CLVFBlock catchBlock = (CLVFBlock) tryBlock.jjtGetParent().jjtGetChild(2);
			catchBlock.addChild(functionCall("w__markErrorRepeated", inputRecord(), outputRecord(),
                    WranglerCTLGenerator.variable(TARGET_FIELD_VARIABLE),
                    WranglerCTLGenerator.variable(EXCEPTION_VARIABLE_NAME),
                    WranglerCTLGenerator.variable(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE),
                    WranglerCTLGenerator.variable(STEP_NUM_VARIABLE),
                    WranglerCTLGenerator.variable(STEP_NAME_VARIABLE)));
			
			SimpleNode condition = or(
					functionCall("w__isStorageError", inputRecord(), variable(TARGET_FIELD_VARIABLE)),
					functionCall("w__isRejectError", inputRecord(), variable(TARGET_FIELD_VARIABLE)));
			CLVFBlock ifErrorBlock = createConditionalBlock(tryBlock, condition);
			
			ToStringRewriter.rewrite(expressionRootNode, fieldName);
			
			translateExpressionToBlock(fieldName, parsedExpression, ifErrorBlock, stepContext);
		} else {
			// Otherwise the expression runs under a plain w__isError test on the target field. The
			// catch keeps the usual runtime error marking.
			CLVFBlock ifErrorBlock = createConditionalBlock(tryBlock, functionCall("w__isError", inputRecord(), variable(TARGET_FIELD_VARIABLE)));
			translateExpressionToBlock(fieldName, parsedExpression, ifErrorBlock, stepContext);
		}
		
		return print(getRoot(tryBlock));
	}
	
	/**
	 * Changes the output metadata: an AUTODETECT target field gets its type from
	 * parsedExpression.autoDetectType. Anything reading this StepContext later sees the detected
	 * type. The rewrite must come after that, since it receives the field with its final type.
	 */
	private static void translateExpressionToBlock(String targetFieldName, ParsedExpression parsedExpression, CLVFBlock destinationBlock, StepContext stepContext) {
		MMetadataField targetField = stepContext.getOutputMetadata().getField(targetFieldName);

    	if (targetField.getType() == MMetadataFieldType.AUTODETECT) {
    		targetField.setType(parsedExpression.autoDetectType(targetFieldName, stepContext.getInputMetadata()));
    	}
    	
    	WranglerRewriter.rewrite(parsedExpression.getStart(), destinationBlock, targetField);
    	InputFieldValidator.insertValidityChecks(destinationBlock);
	}
	
	/**
	 * Adds, at the front of the first try block found by TryBlockFinder, a repair that runs before
	 * the step's own statements. When the input field has a storage error, its raw value is cast
	 * to string and converted with str2decimal or str2long for DECIMAL or LONG. The result is
	 * assigned to the target, the target's error is removed, and ALL is returned. Other target
	 * types throw IllegalArgumentException. The generated code uses the targetFieldName variable,
	 * so the start must come from a single-target structure.
	 */
	public static void injectErrorFixingByTypeConversion(CLVFStart start, String inputFieldName, MMetadataFieldType targetType, String targetFieldName) {
		CLVFFunctionCall condition = functionCall("w__isStorageError", inputRecord(), stringLiteral(inputFieldName));
		CLVFCastFunction rawValueString = rawValueAsString(inputFieldName);
		SimpleNode rawValueInTargetType;
		switch (targetType) {
		case STRING:
			rawValueInTargetType = rawValueString;
			break;
		case DECIMAL:
			rawValueInTargetType = functionCall("str2decimal", rawValueString);
			break;
		case LONG:
			rawValueInTargetType = functionCall("str2long", rawValueString);
			break;
		default:
			throw new IllegalArgumentException("Unsupported target type for automatic conversion from raw value: " + targetType.getName());
		}
		CLVFAssignment targetFieldAssignment = assignment(outputField(targetFieldName), rawValueInTargetType);
		CLVFFunctionCall markFieldValid = functionCall("w__removeError", outputRecord(), variable(TARGET_FIELD_VARIABLE));
		CLVFBlock thenBlock = block(targetFieldAssignment, markFieldValid, returnAll());
		
		CLVFIfStatement ifStatement = ifStatement(condition, thenBlock);
		
		// If the conversion throws, for example str2long on text that is not a number, the catch
		// copies the error of the input field name on the output record onto the target field and
		// returns ALL. The step's own statements are then skipped for that row.
		CLVFTryCatchStatement internalTryCatch = tryCatchEmpty();
		((CLVFBlock) internalTryCatch.jjtGetChild(0)).addChild(ifStatement);
		((CLVFBlock) internalTryCatch.jjtGetChild(2)).addChild(functionCall("w__copyError",
                outputRecord(), stringLiteral(inputFieldName),
                outputRecord(), WranglerCTLGenerator.variable(TARGET_FIELD_VARIABLE)));
		((CLVFBlock) internalTryCatch.jjtGetChild(2)).addChild(returnAll());
		
		CLVFBlock firstTryBlock = TryBlockFinder.getFirstTryBlock(start);
		firstTryBlock.insertChild(internalTryCatch, 0);
	}

	/**
	 * @param filterAction KEEP keeps the matching rows, any other value removes them
	 */
	public static String filterExpressionTransform(String expression, String filterAction, StepContext stepContext) {
		// Builds a filter without createCommonStructure, so no group or step condition applies.
		// The body holds the message declaration, starMap, one error check per used input field,
		// the evaluating try/catch and return ALL.
		ParsedExpression parsedExpr = ExpressionParser.parse(expression, stepContext.getInputMetadata());
		CLVFStartExpression expressionRootNode = parsedExpr.getStart();
		List<String> usedInputFields = InputFieldFinder.findUsedInputFields(expressionRootNode, stepContext.getInputMetadata());
        // An expression that reads no input field, such as the constant false, gets the first
        // input field name as its only used field, so error marking still has a target. The list
        // returned by InputFieldFinder is changed in place here.
        if (usedInputFields.isEmpty()) {
        	// used to select simple boolean constants such as 'false'
        	usedInputFields.add(stepContext.getInputMetadata().getFields().get(0).getName());
        }
        
		CLVFVariableDeclaration declInputFieldErrorMessage = variableDeclaration(TLTypePrimitive.STRING, "inputFieldErrorMessage",
                stringLiteral("Filtering step could not evaluate condition because column was invalid"));	

		// IF statements validating inputs
		List<CLVFIfStatement> inputFieldValidityChecks = new ArrayList<>();
        
        // One if per used field. If any used field has an error, every used field gets a reject
        // error and ALL is returned, so the row is kept, marked, instead of being filtered. With
        // used fields [a, b] this generates two ifs, each with two marking calls.
        for (String inputFieldName : usedInputFields) {
    		CLVFBlock inputFieldMarkedAsErrors = new CLVFBlock();
    		for (String fieldName : usedInputFields) {
        	    inputFieldMarkedAsErrors.addChild(markRejectErrorFunction(WranglerCTLGenerator.variable(declInputFieldErrorMessage),
                        stringLiteral(fieldName)));
            }
    		inputFieldMarkedAsErrors.addChild(returnAll());
    		inputFieldValidityChecks.add(ifStatement(functionCall("w__isError", inputRecord(),
                    stringLiteral(inputFieldName)), inputFieldMarkedAsErrors));
	    }
        
	    // Compute result of the filtering expression
	    CLVFBlock tryExecExpression = block();
	    CLVFVariableDeclaration declExpressionResult = variableDeclaration(TLTypePrimitive.BOOLEAN, "expressionResult");
	    tryExecExpression.addChild(declExpressionResult);
	    
	    // WranglerRewriter fills tryExecExpression with statements that store the boolean outcome
	    // in expressionResult. The skip test is appended after them so it reads the final value.
	    WranglerRewriter.rewrite(expressionRootNode, tryExecExpression, declExpressionResult);
	    
	    boolean actionKeep = filterAction.equals("KEEP");
	    
	    CLVFIfStatement ifFilterCondition;
	    // Any filterAction other than exactly "KEEP", case-sensitive, removes matching rows. KEEP
	    // drops a row when the result is false and REMOVE drops it when the result is true.
	    // Dropped rows return SKIP, and all others reach the final return ALL.
	    if (actionKeep) { // KEEP
	    	ifFilterCondition = ifStatement(not(WranglerCTLGenerator.variable(declExpressionResult)), block(returnSkip()));
	    } else { // REMOVE
	        ifFilterCondition = ifStatement(WranglerCTLGenerator.variable(declExpressionResult), block(returnSkip()));
	    }
	    tryExecExpression.addChild(ifFilterCondition);

	    // Return error instead of success
	    CLVFBlock catchRejectErrors = new CLVFBlock();
	    // A failing evaluation does not drop the row. Every used field gets a reject error with
	    // "Filtering step failed: " followed by the text from w__getExceptionMessage, and ALL is
	    // returned.
	    CLVFVariableDeclaration declErrorMessage = variableDeclaration(TLTypePrimitive.STRING, "errorMessage",
                addition(
                        stringLiteral("Filtering step failed: "),
                functionCall("w__getExceptionMessage", variable(EXCEPTION_VARIABLE_NAME))));
	    catchRejectErrors.addChild(declErrorMessage);
	    
	    for (String inputFieldName : usedInputFields) {
            catchRejectErrors.addChild(markRejectErrorFunction(WranglerCTLGenerator.variable(declErrorMessage),
                    stringLiteral(inputFieldName)));
        }
	    catchRejectErrors.addChild(returnAll());
	    
	    CLVFTryCatchStatement tryCatchExecExpression = new CLVFTryCatchStatement();
	    tryCatchExecExpression.addChild(tryExecExpression);
	    // The exception variable name must match the name used in the catch body's
	    // w__getExceptionMessage call.
	    tryCatchExecExpression.addChild(variableDeclaration(TLType.CTL_EXCEPTION_RECORD, EXCEPTION_VARIABLE_NAME));
	    tryCatchExecExpression.addChild(catchRejectErrors);
	    
	    // assemble all parts of function
	    CLVFStart start = createStart(stepContext, usedInputFields);

		CLVFBlock mainTransformBlock = new CLVFBlock();
	    mainTransformBlock.addChild(declInputFieldErrorMessage);
	    mainTransformBlock.addChild(starMap());
	    for (CLVFIfStatement ifFieldErrorMarkInvalid : inputFieldValidityChecks) {
			mainTransformBlock.addChild(ifFieldErrorMarkInvalid);
		}
	    mainTransformBlock.addChild(tryCatchExecExpression);
	    mainTransformBlock.addChild(returnAll());
	    start.addChild(transformFunction(mainTransformBlock));
	    return print(start);
	}
	
	public static String validateFormulaTransform(String expression, String errorMessage, StepContext stepContext) {
		ParsedExpression parsedExpr = ExpressionParser.parse(expression, stepContext.getInputMetadata());
		CLVFStartExpression formulaRootNode = parsedExpr.getStart();
		List<String> usedInputFields = InputFieldFinder.findUsedInputFields(formulaRootNode, stepContext.getInputMetadata());
        // As in the filter, a formula without field references falls back to the first input field
        // so the reject marking has a target.
        if (usedInputFields.isEmpty()) {
        	// used to select simple boolean constants such as 'false'
        	usedInputFields.add(stepContext.getInputMetadata().getFields().get(0).getName());
        }
        // The declared name must stay identical to this string, since the reject calls reference
        // the variable only by name and not through the declaration node.
        String varNameValidationErrorMessage = "validationErrorMessage";
		CLVFVariableDeclaration declErrorMessage = variableDeclaration(TLTypePrimitive.STRING, "validationErrorMessage", stringLiteral(errorMessage));
		CLVFBlock formulaEvaluationReject = new CLVFBlock();
		
		// If statements validating that none of the inputs has an error
		List<CLVFIfStatement> inputFieldConditions = new ArrayList<>();
		// For each used field, an error on it marks every used field with an invalid field usage
		// error and returns ALL before the formula is evaluated. Independently,
		// formulaEvaluationReject gets one reject call per used field. These run when the formula
		// is false.
		for (String inputFieldName : usedInputFields) {
            CLVFFunctionCall fieldCheck = functionCall("w__isError", inputRecord(), stringLiteral(inputFieldName));
            CLVFBlock inputFieldMarkedAsErrors = new CLVFBlock();
    		for (String fieldName : usedInputFields) {
        	    inputFieldMarkedAsErrors.addChild(functionCall("w__markInvalidFieldUsageError",
        	    		inputRecord(), outputRecord(), stringLiteral(fieldName), stringLiteral(inputFieldName),
                        WranglerCTLGenerator.variable(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE),
                        WranglerCTLGenerator.variable(STEP_NUM_VARIABLE),
                        WranglerCTLGenerator.variable(STEP_NAME_VARIABLE)));
            }
    		inputFieldMarkedAsErrors.addChild(returnAll());
    		inputFieldConditions.add(ifStatement(fieldCheck, inputFieldMarkedAsErrors));
            formulaEvaluationReject.addChild(markRejectErrorFunction(WranglerCTLGenerator.variable(varNameValidationErrorMessage), stringLiteral(inputFieldName)));
        }
		
		// The used fields serve as both targets and used inputs. With one used field the catch
		// references targetFieldName, and with several it uses literal names.
		CLVFBlock tryBlock = createCommonStructure(usedInputFields, stepContext, usedInputFields);
		for (CLVFIfStatement inputFieldCondition : inputFieldConditions) {
			tryBlock.addChild(inputFieldCondition);
		}
		
		CLVFVariableDeclaration declFormulaResult = variableDeclaration(TLTypePrimitive.BOOLEAN, "formulaResult");
		// Order inside the try block is field checks, message declaration, result declaration, the
		// statements that compute formulaResult, then the reject test. The test is appended last
		// so it sees the computed value.
		tryBlock.addChild(declErrorMessage);
		tryBlock.addChild(declFormulaResult);
		
		CLVFIfStatement ifFormulaPassed = ifStatement(not(WranglerCTLGenerator.variable(declFormulaResult)), formulaEvaluationReject);
		
		WranglerRewriter.rewrite(formulaRootNode, tryBlock, declFormulaResult);
		tryBlock.addChild(ifFormulaPassed);
		
		return print(getRoot(tryBlock));
	}
	
	/**
	 * Performs validation, i.e. errors are left where they are and a new error is added on top of them.
	 */
	public static String validateCreditCardTransform(String fieldName, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));
		
		tryBlock.addChild(inputFieldValidityCheck(fieldName, WranglerCTLGenerator.variable(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE), Collections.singletonList(WranglerCTLGenerator.variable(TARGET_FIELD_VARIABLE))));
		
		CLVFFunctionCall callValidateCreditCard = functionCall(FUNCTION_VALIDATE_CREDIT_CARD,
				functionCall("w__getFieldAsString",
						inputRecord(),
						stringLiteral(fieldName)),
				booleanLiteral(Boolean.toString(acceptEmpty)));
		
		CLVFVariableDeclaration declValidationResult = variableDeclaration(
                TLTypePrimitive.STRING, "validationResult", callValidateCreditCard);
		tryBlock.addChild(declValidationResult);
		CLVFIfStatement ifInvalidStatement = ifStatement(
                notEqual(WranglerCTLGenerator.variable(declValidationResult), nullLiteral()),
				block(markRejectErrorFunction(addition(stringLiteral("Invalid credit card number: "),
                        WranglerCTLGenerator.variable(declValidationResult)))));
		tryBlock.addChild(ifInvalidStatement);
		
		return print(getRoot(tryBlock));
	}

	public static String validateEmailTransform(String fieldName, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));
		
		// Unlike the credit card and phone checks, this passes the input field value directly
		// rather than through w__getFieldAsString. Error checks come from
		// InputFieldValidator.insertValidityChecks on the finished block rather than from an
		// explicit inputFieldValidityCheck.
		CLVFFunctionCall callValidateEmail = functionCall(FUNCTION_VALIDATE_EMAIL, inputField(fieldName), booleanLiteral(Boolean.toString(acceptEmpty)));
		
		CLVFVariableDeclaration declValidationResult = variableDeclaration(
                TLTypePrimitive.STRING, "validationResult", callValidateEmail);
		tryBlock.addChild(declValidationResult);
		
		CLVFIfStatement ifInvalidStatement = ifStatement(notEqual(WranglerCTLGenerator.variable(declValidationResult), nullLiteral()), block(
					markRejectErrorFunction(addition(stringLiteral("Invalid email address: "),
                            WranglerCTLGenerator.variable(declValidationResult)))));
		tryBlock.addChild(ifInvalidStatement);
		
		InputFieldValidator.insertValidityChecks(tryBlock);
		
		return print(getRoot(tryBlock));
	}

	/**
	 * Same flow as the credit card check, with a region argument. The reject message is fixed and
	 * does not include the text returned by validatePhoneNumber.
	 */
	public static String validatePhoneNumberTransform(String fieldName, String region, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));
		
		tryBlock.addChild(inputFieldValidityCheck(fieldName,
				WranglerCTLGenerator.variable(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE),
				Collections.singletonList(WranglerCTLGenerator.variable(TARGET_FIELD_VARIABLE))));
		
		CLVFFunctionCall callValidatePhoneNumber = functionCall(FUNCTION_VALIDATE_PHONE_NUMBER,
				functionCall("w__getFieldAsString",
						inputRecord(), stringLiteral(fieldName)),
				stringLiteral(region),
				booleanLiteral(Boolean.toString(acceptEmpty)));
		
		CLVFVariableDeclaration declValidationResult = variableDeclaration(
                TLTypePrimitive.STRING, "validationResult", callValidatePhoneNumber);
		tryBlock.addChild(declValidationResult);
		
		CLVFIfStatement ifValidationStatement = ifStatement(notEqual(WranglerCTLGenerator.variable(declValidationResult),
                nullLiteral()), block(markRejectErrorFunction(stringLiteral("Invalid phone number"))));
		tryBlock.addChild(ifValidationStatement);
		
		return print(getRoot(tryBlock));
	}
	
	/**
	 * Splits one input field into several outputs, and all outputs are targets of the common
	 * structure.
	 */
	public static String getSplitColumnTransform(String fieldName,
			String delimiter, int columns, List<String> outputFieldNames, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(outputFieldNames, stepContext, Collections.singletonList(fieldName));

		// The delimiter first goes through stringLiteral's escape processing and is read back
		// through getValueImage. Pattern.quote then wraps it so split treats it literally. For a
		// delimiter "|" the pattern is \Q|\E, and regexPatternLiteral keeps it free of further
		// escaping.
		CLVFLiteral delimiterLiteral = stringLiteral(delimiter);
		delimiter = delimiterLiteral.getValueImage();
		
		String delimiterRegex = Pattern.quote(delimiter);

		CLVFVariableDeclaration splitDataDecl = variableDeclaration(
				TLType.createList(TLTypePrimitive.STRING), "splitData",
				functionCall("split", inputField(fieldName), regexPatternLiteral(delimiterRegex), integerLiteral(String.valueOf(columns))));
		tryBlock.addChild(splitDataDecl);

		int fieldIndex = 0;
		// Output i is assigned the trimmed i-th piece only when the split produced more than i
		// pieces. For input "a, b" split on "," with outputs x, y and z, x becomes "a" and y
		// becomes "b". z is left untouched, keeping whatever starMap copied.
		for (String outputFieldName : outputFieldNames) {
			CLVFComparison condition = new CLVFComparison();
			condition.setOperator(TransformLangParserConstants.GREATER_THAN);
			condition.addChild(functionCall("length", variable("splitData")));
			condition.addChild(integerLiteral(String.valueOf(fieldIndex)));
			
			CLVFArrayAccessExpression dataArray = new CLVFArrayAccessExpression();
			dataArray.addChild(variable("splitData"));
			dataArray.addChild(integerLiteral(String.valueOf(fieldIndex)));
			
			CLVFIfStatement ifValidationStatement = ifStatement(condition, block(
                    assignment(outputField(outputFieldName), functionCall("trim", dataArray))));
			tryBlock.addChild(ifValidationStatement);
			fieldIndex++;
		}
		
		InputFieldValidator.insertValidityChecks(
				tryBlock,
				variable(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE),
				toTargetFieldList(outputFieldNames), null);
		return print(getRoot(tryBlock));
	}
	
	/**
	 * A min or max of -1 leaves that bound out. With both set, a length below min or above max is
	 * rejected; for min 2 and max 5, "abcdef" has length 6 and gets a reject error with the given
	 * message.
	 */
	public static String validateTextLengthTransform(String fieldName, int min, int max, String errorMesage, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));
		
		String inputColumnValueVar = "inputColumnValue";
		CLVFVariableDeclaration declInputColumnValue = variableDeclaration(TLTypePrimitive.STRING, inputColumnValueVar, inputField(fieldName));
		
		CLVFComparison minCondition = new CLVFComparison();
		minCondition.setOperator(TransformLangParserConstants.LESS_THAN);
		minCondition.addChild(functionCall("length", variable(inputColumnValueVar)));
		minCondition.addChild(integerLiteral(String.valueOf(min)));
		
		CLVFComparison maxCondition = new CLVFComparison();
		maxCondition.setOperator(TransformLangParserConstants.GREATER_THAN);
		maxCondition.addChild(functionCall("length", variable(inputColumnValueVar)));
		maxCondition.addChild(integerLiteral(String.valueOf(max)));
		
		CLVFFunctionCall isEmptyCondition = functionCall("isEmpty", variable(inputColumnValueVar));
		
		SimpleNode condition = null;
		if (min > -1 && max > -1) {
			condition = or(minCondition, maxCondition);
		} else if (min > -1) {
			condition = minCondition;
		} else if (max > -1) {
			condition = maxCondition;
		} else {
			if (acceptEmpty) {
				condition = not(isEmptyCondition);
			} else {
				// error if empty
				condition = isEmptyCondition;
			}
		}
		
		// When a bound exists, acceptEmpty means empty values never fail: condition becomes not
		// empty AND out of range. Without acceptEmpty, an empty value fails as well: condition
		// becomes empty OR out of range.
		if (min > -1 || max > -1) {
			if (acceptEmpty) {
				condition = and(not(isEmptyCondition), condition);
			} else {
				// error if empty
				condition = or(isEmptyCondition, condition);
			}
		}
		
		CLVFIfStatement ifValidationStatement = ifStatement(condition, block(markRejectErrorFunction(stringLiteral(errorMesage))));
		
		// The value declaration is added before the if that uses it, even though both were built
		// in the opposite order.
		tryBlock.addChild(declInputColumnValue);
		tryBlock.addChild(ifValidationStatement);
		
		InputFieldValidator.insertValidityChecks(tryBlock);
		
		return print(getRoot(tryBlock));
	}
	
	public static String validateNotEmptyTransform(List<String> inputColumns, String errorMessage, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(inputColumns, stepContext, inputColumns);
		
		// For each column, an if built with returnWhenInvalid false marks only that column when it
		// has an error. The emptiness check is appended as that if's third child, which makes it
		// the else branch, so empty values are checked only for columns without errors. Each
		// column's calls get a one-element field list, so an error names only that column.
		for (String fieldName : inputColumns) {
			
			// check if any input column has an error
			CLVFIfStatement inputFieldValidityCheck = inputFieldValidityCheck(
					fieldName,
					stringListLiteral(Arrays.asList(fieldName)),
					Collections.singletonList(stringLiteral(fieldName)), null, false);

			// The emptiness function depends on the field type: isEmpty for strings and isnull for
			// the other supported types. Any other type throws IllegalArgumentException.
			MMetadataFieldType fieldType = stepContext.getInputMetadata().getField(fieldName).getType();
			
			// check if the field value is empty
			CLVFFunctionCall isEmptyCondition = functionCall(getEmptyFnName(fieldType), inputField(fieldName));
			CLVFIfStatement ifValidationStatement = ifStatement(isEmptyCondition,
					block(markRejectErrorFunction(
							stringLiteral(errorMessage),
							stringLiteral(fieldName),
							stringListLiteral(Arrays.asList(fieldName)))));
			
			inputFieldValidityCheck.addChild(ifValidationStatement);
			tryBlock.addChild(inputFieldValidityCheck);
		}
		
		return print(getRoot(tryBlock));
	}

	public static String validateListTransform(String fieldName, String errorMessage, List<String> values,
			boolean ignoreCase, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));
		
		CLVFVariableDeclaration allowedValues = variableDeclaration(TLType.createList(TLTypePrimitive.STRING),"values", stringListLiteral(values));
		
		SimpleNode fieldValue;
		// With ignoreCase only the field value is lower-cased. The allowed values are used as
		// given, so only their lower-case entries can match then.
		if (ignoreCase) {
			fieldValue = functionCall("lowerCase", inputField(fieldName));
		} else {
			fieldValue = inputField(fieldName);
		}

		CLVFVariableDeclaration fieldValueDecl = variableDeclaration(TLTypePrimitive.STRING, "fieldValue", fieldValue);
		
		SimpleNode ifNotAllowedExpr;
		// With acceptEmpty, empty values pass and only non-empty values missing from the list
		// fail. Otherwise empty values fail too.
		if (acceptEmpty) {
			ifNotAllowedExpr = and(
					not(functionCall("isEmpty", variable("fieldValue"))),
					not(functionCall("containsValue", variable("values"), variable("fieldValue"))));
		} else {
			ifNotAllowedExpr = or(
					functionCall("isEmpty", variable("fieldValue")),
					not(functionCall("containsValue", variable("values"), variable("fieldValue"))));
		}

		CLVFBlock addRejectErrorCall = block(markRejectErrorFunction(stringLiteral(errorMessage)));
		CLVFIfStatement ifNotAllowedCondition = ifStatement(ifNotAllowedExpr, addRejectErrorCall);
		
		tryBlock.addChild(allowedValues);
		tryBlock.addChild(fieldValueDecl);
		tryBlock.addChild(ifNotAllowedCondition);
		
		InputFieldValidator.insertValidityChecks(tryBlock);
		
		return print(getRoot(tryBlock));
	}

	/**
	 * The pattern goes through regexPatternLiteral, so CTL's matches receives it without escape
	 * processing. Empty handling follows the same acceptEmpty rule as the list check.
	 */
	public static String validateByPatternTransform(String fieldName, String pattern, String errorMessage, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));
		
		SimpleNode ifNotAllowedExpr;
		if (acceptEmpty) {
			ifNotAllowedExpr = and(
					not(functionCall("isEmpty", inputField(fieldName))),
					not(functionCall("matches", inputField(fieldName), regexPatternLiteral(pattern))));
		} else {
			ifNotAllowedExpr = or(
					functionCall("isEmpty", inputField(fieldName)),
					not(functionCall("matches", inputField(fieldName), regexPatternLiteral(pattern))));
		}

		CLVFBlock addRejectErrorCall = block(markRejectErrorFunction(stringLiteral(errorMessage)));
		CLVFIfStatement ifNotAllowedCondition = ifStatement(ifNotAllowedExpr, addRejectErrorCall);
		tryBlock.addChild(ifNotAllowedCondition);
		
		InputFieldValidator.insertValidityChecks(tryBlock);
		
		return print(getRoot(tryBlock));
	}

	/**
	 * The value is declared with the CTL type matching fieldType. Bounds arrive quoted and are
	 * unquoted before getLiteral turns them into literals of that type.
	 */
	public static String validateValueRangeTransform(String fieldName, MMetadataFieldType fieldType, String min, boolean includeMin,
			String max, boolean includeMax, boolean ignoreCase, String errorMessage, boolean acceptEmpty, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(fieldName, stepContext, Collections.singletonList(fieldName));

		String inputValueVar = "value";
		CLVFVariableDeclaration declInputValue = variableDeclaration(fieldType.toCtlType(), inputValueVar, inputField(fieldName));

		CLVFComparison minCondition = null;
		if (min != null) {
			min = StringUtils.unquote(min);
			minCondition = new CLVFComparison();
			// The comparison describes failure. With includeMin true a value fails when value <
			// min, so for min 10 the value 10 passes and 9 fails. With includeMin false it fails
			// when value <= min, so 10 also fails.
			minCondition.setOperator(includeMin ? TransformLangParserConstants.LESS_THAN : TransformLangParserConstants.LESS_THAN_EQUAL);

			// For strings with ignoreCase, both the bound and the field value are upper-cased, so
			// the comparison ignores case on both sides.
			if (ignoreCase && fieldType == MMetadataFieldType.STRING) {
				min = min.toUpperCase();
				minCondition.addChild(functionCall("upperCase", variable(inputValueVar)));
			} else {
				minCondition.addChild(variable(inputValueVar));
			}
			
			CLVFLiteral minLiteral = getLiteral(min, fieldType);
			minCondition.addChild(minLiteral);
		}
		
		CLVFComparison maxCondition = null;
		if (max != null) {
			max = StringUtils.unquote(max);
			maxCondition = new CLVFComparison();
			// Mirror of the minimum: with includeMax true a value fails only above max, and with
			// false it also fails when equal to max.
			maxCondition.setOperator(includeMax ? TransformLangParserConstants.GREATER_THAN : TransformLangParserConstants.GREATER_THAN_EQUAL);
			
			if (ignoreCase && fieldType == MMetadataFieldType.STRING) {
				max = max.toUpperCase();
				maxCondition.addChild(functionCall("upperCase", variable(inputValueVar)));
			} else {
				maxCondition.addChild(variable(inputValueVar));
			}

			CLVFLiteral maxLiteral = getLiteral(max, fieldType);
			maxCondition.addChild(maxLiteral);
		}
		
		// is empty check depends on target type
		CLVFFunctionCall isEmptyCondition = functionCall(
				getEmptyFnName(fieldType),
				variable(inputValueVar));
		
		SimpleNode condition = null;
		if (minCondition != null && maxCondition != null) {
			condition = or(minCondition, maxCondition);
		} else if (minCondition != null) {
			condition = minCondition;
		} else if (maxCondition != null) {
			condition = maxCondition;
		} else {
			if (acceptEmpty) {
				condition = not(isEmptyCondition);
			} else {
				// error if empty
				condition = isEmptyCondition;
			}
		}
		
		// Combining with the emptiness check follows the same acceptEmpty rule as the text length
		// check.
		if (minCondition != null || maxCondition != null) {
			if (acceptEmpty) {
				condition = and(not(isEmptyCondition), condition);
			} else {
				// error if empty
				condition = or(isEmptyCondition, condition);
			}
		}
		
		CLVFIfStatement ifValidationStatement = ifStatement(condition, block(markRejectErrorFunction(stringLiteral(errorMessage))));
		
		tryBlock.addChild(declInputValue);
		tryBlock.addChild(ifValidationStatement);
		
		InputFieldValidator.insertValidityChecks(tryBlock);
		
		return print(getRoot(tryBlock));
	}

	/**
	 * Maps a field type to the matching literal kind. STRING, DECIMAL, LONG, DATE and BOOLEAN are
	 * handled, and any other type throws IllegalArgumentException. String values go through escape
	 * processing; the others keep the given text as their image.
	 */
	private static CLVFLiteral getLiteral(String value, MMetadataFieldType fieldType) {
		CLVFLiteral literal;
		switch (fieldType) {
		case STRING:
			literal = stringLiteral(value);
			break;
		case DECIMAL:
			literal = decimalLiteral(value);
			break;
		case LONG:
			literal = longLiteral(value);
			break;
		case DATE:
			literal = datetimeLiteral(value);
			break;
		case BOOLEAN:
			literal = booleanLiteral(value);
			break;
		default: throw new IllegalArgumentException("Invalid type: " + fieldType.getName());
		}
		return literal;
	}

	/**
	 * Strings use isEmpty and the other supported types use isnull. Any other type throws
	 * IllegalArgumentException.
	 */
	private static String getEmptyFnName(MMetadataFieldType fieldType) {
		String emptyFn;
		switch (fieldType) {
		case STRING:
			emptyFn = "isEmpty";
			break;
		
		case BOOLEAN:
		case DATE:
		case DECIMAL:
		case LONG:
			emptyFn = "isnull";
			break;
		default: throw new IllegalArgumentException("Invalid type: " + fieldType.getName()); 	
		}
		return emptyFn;
	}

	public static String getDuplicateColumnTransform(String targetField,
			String sourceField, StepContext stepContext) {
		// An error on the source field is copied to the target field. The value is assigned
		// whether or not the source had an error.
		CLVFBlock tryBlock = createCommonStructure(targetField, stepContext, Collections.singletonList(sourceField));
		CLVFBlock thenBlock = block(functionCall("w__copyError",
				inputRecord(), stringLiteral(sourceField),
				outputRecord(), stringLiteral(targetField)));
		CLVFIfStatement ifErrorBlock = ifStatement(functionCall("w__isError", inputRecord(), stringLiteral(sourceField)), thenBlock);
		tryBlock.addChild(ifErrorBlock);
		tryBlock.addChild(assignment(outputField(targetField), inputField(sourceField)));

		return print(getRoot(tryBlock));
	}

	/**
	 * An error on the original column moves to the new name: it is copied there, then removed from
	 * the original name on the output. The value is then moved with setValue and getValue by field
	 * name.
	 */
	public static String getRenameColumnTransform(String originalName, String newName, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(newName, stepContext, Collections.singletonList(originalName));

		CLVFLiteral paramOriginalName = stringLiteral(originalName);
		CLVFLiteral paramNewName = stringLiteral(newName);

		CLVFFunctionCall copyErrorToColumn = functionCall("w__copyError",
				inputRecord(), paramOriginalName,
				outputRecord(), paramNewName);
		
		CLVFFunctionCall removeErrorFromColumn = functionCall("w__removeError",
				outputRecord(), paramOriginalName);
		
		CLVFBlock thenErrorBlock = block(
				copyErrorToColumn,
				removeErrorFromColumn
				);
		
		CLVFIfStatement ifErrorBlock = ifStatement(functionCall("w__isError", inputRecord(), paramOriginalName), thenErrorBlock);
		
		tryBlock.addChild(ifErrorBlock);
		tryBlock.addChild(functionCall(FUNCTION_SET_VALUE, outputRecord(),
                paramNewName, functionCall(FUNCTION_GET_VALUE, inputRecord(), paramOriginalName)));

		return print(getRoot(tryBlock));
	}

	/**
	 * Only columns with an error are changed: the value becomes null and the error is removed.
	 * Columns without errors keep what starMap copied.
	 */
	public static String getClearErrorsTransform(String inputColumnName, StepContext stepContext) {
		CLVFBlock tryBlock = createCommonStructure(inputColumnName, stepContext, Collections.singletonList(inputColumnName));

		CLVFBlock thenBlock = block(
				assignment(outputField(inputColumnName), nullLiteral()),
				functionCall("w__removeError", outputRecord(), stringLiteral(inputColumnName)));
		CLVFIfStatement ifStatement = ifStatement(functionCall("w__isError", inputRecord(), stringLiteral(inputColumnName)), thenBlock);
		tryBlock.addChild(ifStatement);

		return print(getRoot(tryBlock));
	}

	/**
	 * No step context and no conditions. The output is the star mapping plus w__removeError for
	 * each deleted column, so errors recorded for those columns are dropped.
	 */
	public static String getDeleteColumnsTransform(List<String> deletedColumns) {
		CLVFBlock transformBlock = block(starMap());

		for (String column : deletedColumns) {
			CLVFFunctionCall removeErrorFromColumn = functionCall("w__removeError", outputRecord(), stringLiteral(column));
			transformBlock.addChild(removeErrorFromColumn);
		}
		
		transformBlock.addChild(returnAll());
		
		CLVFStart start = new CLVFStart();
		start.addChild(transformFunction(transformBlock));
		return print(start);
	}

	/**
	 * Sets a field on the first record that the transform processes. There is no group or step
	 * condition, and the expression field list is empty.
	 */
	public static String getFirstRecordTransform(String targetField, String value, StepContext stepContext) {
		CLVFStart start = createStart(stepContext,
                Collections.emptyList());

		String firstRecordVar = "firstRecord";
		// firstRecord is a top-level variable outside transform. transform sets it to false inside
		// the if, so later calls skip the block as long as globals keep their value between calls.
		start.addChild(variableDeclaration(TLTypePrimitive.BOOLEAN, firstRecordVar, booleanLiteral("true")));

		CLVFAssignment firstRecordFalse = assignment(variable(firstRecordVar), booleanLiteral("false"));
        // targetFieldName is declared inside the then-block, ahead of the try/catch whose catch
        // references it through toTargetFieldList's single-field case.
        CLVFVariableDeclaration targetFieldVariable = variableDeclaration(TLTypePrimitive.STRING, TARGET_FIELD_VARIABLE, stringLiteral(targetField));
		CLVFTryCatchStatement tryCatch = tryCatch(USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE, toTargetFieldList(Collections.singletonList(targetField)), null);
		CLVFBlock tryBlock = (CLVFBlock) tryCatch.jjtGetChild(0);
		// The value skips escape processing and is assigned as a string literal. Any error
		// recorded for the target is then removed.
		CLVFLiteral valueLiteral = stringLiteral(value, false);
		CLVFAssignment assingValue = assignment(outputField(targetField), valueLiteral);
		tryBlock.addChild(assingValue);
		tryBlock.addChild(functionCall("w__removeError", outputRecord(), WranglerCTLGenerator.variable(TARGET_FIELD_VARIABLE)));
		
        CLVFBlock thenBlock = block(firstRecordFalse, targetFieldVariable, tryCatch);
		CLVFIfStatement ifFirstRecord = ifStatement(WranglerCTLGenerator.variable(firstRecordVar), thenBlock);
		start.addChild(transformFunction(block(starMap(), ifFirstRecord, returnAll())));

		return print(start);
	}

	/**
	 * Map keys are source columns and values are key field names. Each key field gets the string
	 * form of its source column through setValue and w__getFieldAsString. Source and target lists
	 * follow the map's iteration order.
	 */
	public static String getLookupKeysTransform(Map<String, String> columnToKeyMapping, StepContext stepContext) {

		List<String> targetFields = new ArrayList<>(columnToKeyMapping.values());
		List<String> sourceFields = new ArrayList<>(columnToKeyMapping.keySet());
		CLVFBlock tryBlock = createCommonStructure(targetFields, stepContext, sourceFields);

		for (Map.Entry<String, String> fieldPair : columnToKeyMapping.entrySet()) {
			CLVFLiteral origFieldName = stringLiteral(fieldPair.getKey());
			CLVFLiteral keyFieldName = stringLiteral(fieldPair.getValue());
			tryBlock.addChild(functionCall(FUNCTION_SET_VALUE, outputRecord(), keyFieldName,
					functionCall("w__getFieldAsString", inputRecord(), origFieldName)));
		}

		return print(getRoot(tryBlock));
	}

	public static String getLookupOutputTransform(List<String> masterFieldsList, Map<String, String> addedFieldsMapping, StepContext stepContext) {

		ArrayList<String> addedFieldNames = new ArrayList<>(addedFieldsMapping.values());
		CLVFBlock tryBlock = createCommonStructure(addedFieldNames, stepContext, Collections.emptyList());

		// Navigates from the main try block up to the transform body: try block, then try/catch,
		// then body. Child 0 of that body is the starMap, which is removed here and replaced below
		// by explicit field-by-field copies.
		SimpleNode transformFunctionBody = (SimpleNode) tryBlock.jjtGetParent().jjtGetParent();
		transformFunctionBody.removeChild(0);

		int numMasterFieldsAdded = 0;
		// Each master field except w__stepGroupCondition is copied by an explicit assignment,
		// inserted in list order at the front of the body. For masters [id, name] the body starts
		// with the id copy and then the name copy. Parent links are set by hand for upward walks.
		for (String inputFieldName : masterFieldsList) {
			if ("w__stepGroupCondition".equals(inputFieldName)) {
				continue;
			}

			CLVFFieldAccessExpression left = outputField(inputFieldName);
			CLVFFieldAccessExpression right = inputField(inputFieldName);
			CLVFAssignment assignment = assignment(left, right);

			assignment.jjtSetParent(transformFunctionBody);
			transformFunctionBody.insertChild(assignment, numMasterFieldsAdded++);
		}

		// Tests length of the record on input port 1, the lookup result. The added fields are
		// filled only when that record has fields; otherwise they keep no value.
		CLVFComparison nullRecordCondition = new CLVFComparison();
		nullRecordCondition.setOperator(TransformLangParserConstants.GREATER_THAN);
		nullRecordCondition.addChild(functionCall("length", inputRecord(1)));
		nullRecordCondition.addChild(integerLiteral("0"));

		CLVFBlock outputAssignement = block();
		// For each mapping, a lookup field with an error passes its error to the output field,
		// while a clean lookup field passes its value. Keys name lookup fields and values name
		// output fields.
		for (Map.Entry<String, String> fieldPair : addedFieldsMapping.entrySet()) {
			CLVFLiteral inputFieldName = stringLiteral(fieldPair.getKey());
			CLVFLiteral outputFieldName = stringLiteral(fieldPair.getValue());

			CLVFBlock outputErrorAssignement = block(functionCall("w__copyError", inputRecord(1), inputFieldName, outputRecord(), outputFieldName));
			CLVFBlock outputValueAssignement = block(functionCall(FUNCTION_SET_VALUE, outputRecord(), outputFieldName,
					functionCall(FUNCTION_GET_VALUE, inputRecord(1), inputFieldName)));

			outputAssignement.addChild(ifStatement(functionCall("w__isError", inputRecord(1), inputFieldName),
					outputErrorAssignement,
					outputValueAssignement));
		}

		CLVFIfStatement lookupNullCheck = ifStatement(nullRecordCondition, outputAssignement);
		tryBlock.addChild(lookupNullCheck);

		return print(getRoot(tryBlock));
	}

	public static String getMergeColumnsTransform(List<String> inputFieldNames, String delimiter, boolean ignoreEmpty,
			String targetFieldName, StepContext stepContext) {

		CLVFBlock tryBlock = createCommonStructure(targetFieldName, stepContext, inputFieldNames);

		String values = "values";
		CLVFVariableDeclaration valuesDecl = variableDeclaration(TLType.createList(TLTypePrimitive.STRING), values);
		tryBlock.addChild(valuesDecl);

		// Builds a list of string values in input order, then joins it with the delimiter. For a =
		// "x", b empty and c = "z" with delimiter "-", ignoreEmpty gives "x-z". Without it, the
		// empty field adds "" and the result is "x--z".
		for (String fieldName : inputFieldNames) {

			// Emptiness is tested with the function matching each input field's type, so every
			// input field must have a type that getEmptyFnName supports.
			MMetadataFieldType fieldType = stepContext.getInputMetadata().getField(fieldName).getType();

			CLVFFunctionCall isFieldEmpty = functionCall(getEmptyFnName(fieldType), inputField(fieldName));
			CLVFFunctionCall appendFieldValue = functionCall("append", variable(values),
					functionCall("w__getFieldAsString", inputRecord(), stringLiteral(fieldName)));

			if (ignoreEmpty) {
				tryBlock.addChild(ifStatement(not(isFieldEmpty), block(appendFieldValue)));
			} else {
				tryBlock.addChild(ifStatement(not(isFieldEmpty), block(appendFieldValue),
						block(functionCall("append", variable(values), stringLiteral("")))));
			}

		}

		tryBlock.addChild(assignment(outputField(targetFieldName),
				functionCall("join", stringLiteral(delimiter), variable(values))));

		InputFieldValidator.insertValidityChecks(tryBlock);

		return print(getRoot(tryBlock));
	}
	
	/**
	 * Produces a standalone getValue function, not a transform. It returns today's date formatted
	 * with the given pattern by date2str.
	 */
	public static String getCurrentDateParameterValue(String dateFormat) {
        CLVFStart start = new CLVFStart();

		CLVFReturnStatement returnStatement = new CLVFReturnStatement();
		returnStatement.addChild(functionCall("date2str", functionCall("today"), stringLiteral(dateFormat)));
		
		CLVFFunctionDeclaration functionDecl = function("getValue", TLTypePrimitive.STRING, block(returnStatement));
		
		start.addChild(functionDecl);

        return print(start);
	}

	/**
	 * Assigns the given constant string values to the output fields.
	 */
	public static String mappingTransform(Map<String, String> mapping) {
		List<SimpleNode> assignments = new ArrayList<>();

		for (Map.Entry<String, String> map : mapping.entrySet()) {
			CLVFFieldAccessExpression outField = outputField(map.getKey());
			CLVFLiteral value = stringLiteral(map.getValue());
			assignments.add(assignment(outField, value));
		}
		assignments.add(returnAll());

		CLVFStart start = new CLVFStart();
		start.addChild(transformFunction(
				block( assignments.stream().toArray(SimpleNode[]::new))));

		return print(start);
	}
	
	/**
	 * Generates an init function that sets a constant random seed and returns true. Every run
	 * starts from the same seed. It is printed without the header that print adds.
	 */
	public static String initRandomSeed() {
		CLVFStart start = new CLVFStart();
		CLVFBlock initBody = new CLVFBlock();
		initBody.addChild( functionCall("setRandomSeed", integerLiteral("137")) );
		initBody.addChild(returnTrue());
		start.addChild(initFunction(initBody));
		return printWithoutHeader(start);
	}
	
	/**
	 * Warnings are ignored. The first message of any other level throws RewriteException with that
	 * message's text only, so later problems are not reported.
	 */
	public static void checkCompilationErrors(ProblemReporter problemReporter) {
		for (ErrorMessage message : problemReporter.getDiagnosticMessages()) {
			if (message.getErrorLevel() == ErrorMessage.ErrorLevel.WARN) {
				continue;
			}
			throw new RewriteException(message.getErrorMessage());
		}
	}
	
	/**
	 * Prints with the header flag set, using the tab indent. printWithoutHeader differs only in
	 * that flag.
	 */
	public static String print(CLVFStart start) {
		return ASTPrinter.print(start, indent, true);
	}
	
	private static String printWithoutHeader(CLVFStart start) {
		return ASTPrinter.print(start, indent, false);
	}
	
	/**
	 * Prefixes passed to the marking functions so errors from group and step conditions can be
	 * told apart from errors in the step's own expression.
	 */
	private static final String GROUP_CONDITION_ERROR_PREFIX = "Group condition error: ";
	private static final String STEP_CONDITION_ERROR_PREFIX = "Step condition error: ";
	
	/**
	 * Name of the catch variable. Catch bodies built elsewhere in this class reference it by name,
	 * so the declaration and every reference must use this same string.
	 */
	private static final String EXCEPTION_VARIABLE_NAME = "e";
	
	/**
	 * Names of the variables declared in generated code. They are public, so other classes build
	 * references with the same strings; a mismatch would leave a generated reference without a
	 * declaration.
	 */
	public static final String TARGET_FIELD_VARIABLE = "targetFieldName";
	public static final String STEP_NUM_VARIABLE = "stepNum";
	public static final String STEP_NAME_VARIABLE = "stepName";
	public static final String USED_INPUT_FIELD_NAMES_GROUP_CONDITION_VARIABLE = "usedInputFieldNamesInGroupCondition";
	public static final String USED_INPUT_FIELD_NAMES_STEP_CONDITION_VARIABLE = "usedInputFieldNamesInStepCondition";
	public static final String USED_INPUT_FIELD_NAMES_EXPRESSION_VARIABLE = "usedInputFieldNamesInExpression";
	
	/**
	 * CTL function names called for the credit card, email and phone validations.
	 */
	public static final String FUNCTION_VALIDATE_CREDIT_CARD = "validateCreditCard";
	public static final String FUNCTION_VALIDATE_EMAIL = "validateEmail";
	public static final String FUNCTION_VALIDATE_PHONE_NUMBER = "validatePhoneNumber";

	/**
	 * CTL functions that read or write a field by its name string. The rename, lookup key and
	 * lookup output transforms use them.
	 */
	public static final String FUNCTION_GET_VALUE = "getValue"; 
	public static final String FUNCTION_SET_VALUE = "setValue";

	
}
