package org.aldetec.wrangler.ctl;

import java.util.Collections;

import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.TypeChecker;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;

/**
 * Wraps the start node of a parsed and resolved expression.
 */
public class ParsedExpression {

	private CLVFStartExpression start;
	
	public ParsedExpression(CLVFStartExpression start) {
		super();
		
		this.start = start;
	}
	
	public CLVFStartExpression getStart() {
		return start;
	}
	
	/**
	 * Type-checks the expression and returns its detected type. If the type can't be detected,
	 * returns the type of the input field with the target field name, or string if there's no such field.
	 * 
	 * @param targetFieldName name of the target field
	 * @param inputMetadata input metadata
	 * @return detected type of the expression
	 */
	public MMetadataFieldType autoDetectType(String targetFieldName, MMetadata inputMetadata) {
		ProblemReporter problemReporter = new ProblemReporter();
		// No user-declared functions are supplied, only the Wrangler function set.
		TypeChecker typeChecker = new TypeChecker(problemReporter, Collections.emptyMap(), ExpressionParser.getWranglerFunctions());
		typeChecker.setWranglerFeaturesEnabled(true);
		start.jjtAccept(typeChecker, null);
		
		// check if there were any problems
		WranglerCTLGenerator.checkCompilationErrors(problemReporter);
		
		MMetadataFieldType detectedType = MMetadataFieldType.fromCTLType(start.getType());
		
		// AUTODETECT means the type checker could not determine a concrete type.
		if (detectedType == MMetadataFieldType.AUTODETECT) {
			
			MMetadataField inputField = inputMetadata.getField(targetFieldName);
			if (inputField != null) {
				detectedType = inputField.getType();
			} else {
				// no input field with the same name, fall back to string
				detectedType = MMetadataFieldType.STRING;
			}
			
		}
		
		return detectedType;
	}
}
