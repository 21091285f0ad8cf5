/*
 * Parses a single CTL expression against one input record layout and returns it wrapped in a
 * ParsedExpression. The static parse entry point creates a single-use instance, and doParse calls
 * parseAndValidate. parseAndValidate builds the syntax tree into the start field, rewrites numeric
 * literals, then resolves names and types. Any diagnostic that is not a warning is raised as an
 * AldetecRuntimeException. The function catalogue is built once when the class loads and shared
 * read-only.
 */
package org.aldetec.wrangler.ctl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.ctl.ASTBuilder;
import org.aldetec.ctl.ASTnode.CLVFArrayAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFFunctionCall;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFLiteral;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.ParseException;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.SourceStringReader;
import org.aldetec.ctl.TLContext;
import org.aldetec.ctl.TransformLangParser;
import org.aldetec.ctl.TransformLangParserConstants;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;
import org.aldetec.data.Defaults;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.wrangler.graph.model.MMetadata;

public class ExpressionParser {

	private String expression;
	
	/**
	 * Written by parseAndValidate as a side effect and read afterwards by doParse, so an instance
	 * is used for one parse only.
	 */
	private CLVFStartExpression start;

	private MMetadata inputMetadata;

	/**
	 * Unmodifiable copy of the plugin repository's function map, shared by every caller of
	 * getWranglerFunctions.
	 */
	private static final Map<String, List<TLFunctionDescriptor>> allFunctions;
	
	static {
		HashMap<String, List<TLFunctionDescriptor>> map = new HashMap<>();
		
		// put all Wrangler functions
		map.putAll(TLFunctionPluginRepository.getAllFunctions());
		allFunctions = Collections.unmodifiableMap(map);
	}

	private ExpressionParser(String expression, MMetadata inputMetadata) {
		this.expression = expression;
		this.inputMetadata = inputMetadata;
	}

	/**
	 * Diagnostics are checked in reporter order, and the first one whose level is not WARN is
	 * thrown. If only warnings are present, they are dropped and the tree is returned.
	 */
	private ParsedExpression doParse() {
		List<ErrorMessage> parseProblems = this.parseAndValidate(expression);
		for (ErrorMessage message: parseProblems) {
			if (message.getErrorLevel() == ErrorMessage.ErrorLevel.WARN) {
				continue;
			}
			
			throw new AldetecRuntimeException(message.getErrorMessage());
		}
		
		return new ParsedExpression(start);
	}

	/**
	 * Returns the full diagnostic list, warnings included. When parsing itself fails, it returns
	 * early, before the literal rewrite and AST resolution run.
	 */
	private List<ErrorMessage> parseAndValidate(String code) {
		TransformationGraph fakeGraph = new TransformationGraph();
		
		SourceStringReader reader = new SourceStringReader(code);
		ProblemReporter problemReporter = new ProblemReporter();
		TLContext ctlContext = new TLContext();

		TransformLangParser parser = new TransformLangParser(fakeGraph, problemReporter, reader,
				Defaults.DEFAULT_SOURCE_CODE_CHARSET, ctlContext);
		try {
			start = parser.StartExpression();
			if (problemReporter.errorCount() > 0) {
				return problemReporter.getDiagnosticMessages();
			}
		} catch (ParseException e) {
			// The parse exception is recorded at a fixed position so it reaches the caller through
			// the same diagnostic list as other errors.
			problemReporter.error(1, 1, 1, 2, e.getMessage(), null);
			return problemReporter.getDiagnosticMessages();
		}
		
		//rewrite (long) literals in literal-friendly way
		LiteralRewriter.rewriteLiterals(start);

		Map<String, List<CLVFFunctionDeclaration>> declaredFunctions = parser.getFunctions();
		// The resolver is given exactly one input record, built from inputMetadata; a null
		// inputMetadata fails here with a NullPointerException.
		DataRecordMetadata[] inMetadata = new DataRecordMetadata[] { inputMetadata.toEngineMetadata() };
		ASTBuilder astBuilder = new ASTBuilder(fakeGraph, inMetadata, null,
				declaredFunctions, problemReporter, ctlContext);
		astBuilder.resolveAST(start);

		if (problemReporter.errorCount() > 0) {
			return problemReporter.getDiagnosticMessages();
		}
		
		// Both remaining paths return the same list, so warnings from resolution reach doParse,
		// which skips them.
		return problemReporter.getDiagnosticMessages(); // we need warnings as well
	}
	
	/**
	 * Turns integer literals into long literals and appends an explicit D to floating-point
	 * literals. Literals that are array indexes or arguments of functions other than nvl, nvl2 and
	 * iif are left as they are.
	 */
	private static class LiteralRewriter extends NavigatingVisitor {

		private static final List<String> ALLOWED_FUNCTIONS = Arrays.asList("nvl", "nvl2", "iif");
		
		@Override
		public Object visit(CLVFLiteral literal, Object data) {
			
			// if inside function call or array index, do not modify
			if (isInsideFunctionCallOrArrayIndex(literal)) return null;

			int tokenKind = literal.getTokenKind();
			String valueImage = literal.getValueImage();
			
			// Example: an image of 5 becomes a LONG_LITERAL with image 5L; 1.5 becomes 1.5D; 2.0d
			// is left unchanged by the suffix check.
			if (tokenKind == TransformLangParserConstants.INTEGER_LITERAL) {
				// integers
				//transform to long
				literal.setValue(TransformLangParserConstants.LONG_LITERAL, valueImage + "L");
			} else if (tokenKind == TransformLangParserConstants.FLOATING_POINT_LITERAL) {
				// decimals
				char distincterChar = valueImage.charAt(valueImage.length() - 1);
				
				if (distincterChar != 'D' && distincterChar != 'd') {
					literal.setValue(TransformLangParserConstants.FLOATING_POINT_LITERAL, valueImage + "D");
				}
			}
			
			return null;
		}
		
		/**
		 * Climbs every ancestor. An array access, or a call to a function outside
		 * ALLOWED_FUNCTIONS, stops the climb with true; allowed functions are passed over. So in
		 * substring(s, nvl(x, 3)) the literal 3 still counts as inside substring.
		 */
		private boolean isInsideFunctionCallOrArrayIndex(Node node) {
			Node parent = node.jjtGetParent();
			
			if (parent == null) return false;
			if (parent instanceof CLVFArrayAccessExpression) return true; // indexing
			
			if (parent instanceof CLVFFunctionCall) {
				String functionName = ((CLVFFunctionCall) parent).getName();
				
				if (!ALLOWED_FUNCTIONS.contains(functionName)) {
					return true; 
				}
				
			}
			
			return isInsideFunctionCallOrArrayIndex(parent);
		}
		
		private static void rewriteLiterals(CLVFStartExpression start) {
			start.jjtAccept(new LiteralRewriter(), start);
		}

	}
	
	/**
	 * A null expression yields null instead of an exception.
	 */
	public static ParsedExpression parse(String expression, MMetadata inputMetadata) {
		if (expression == null) {
			return null;
		}
		
		return new ExpressionParser(expression, inputMetadata).doParse();
	}
	
	public static Map<String, List<TLFunctionDescriptor>> getWranglerFunctions() {
		return allFunctions;
	}
}
