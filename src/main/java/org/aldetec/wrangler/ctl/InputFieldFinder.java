/*
 * Collects the distinct input field names an expression reads, skipping output and wildcard
 * accesses, and returns them sorted by their position in the input metadata.
 */
package org.aldetec.wrangler.ctl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.wrangler.graph.model.MMetadata;

/**
 * This class goes through AST, finds input field access expressions and outputs
 * a list of strings - unique field names.
 *
 */
public class InputFieldFinder extends NavigatingVisitor {

	/**
	 * The linked set drops repeated names.
	 */
	private Set<String> usedInputFields = new LinkedHashSet<>();
	
	public Object visit(CLVFFieldAccessExpression node, Object data) {
		if (node.isOutput() || node.isWildcard()) return data;
		usedInputFields.add(node.getFieldName());
		return data;
	}
	
	public static List<String> findUsedInputFields(CLVFStartExpression node, MMetadata inputMetadata) {
		InputFieldFinder inputFieldFinder = new InputFieldFinder();
		node.jjtAccept(inputFieldFinder, null);

		List<String> orderedFields = new ArrayList<>(inputFieldFinder.usedInputFields);
		DataRecordMetadata engineMetadata = inputMetadata.toEngineMetadata();
		
		// Example: if the expression uses c then a, and the input layout is a, b, c, the result is
		// [a, c].
		orderedFields.sort((f1, f2) -> Integer.compare(engineMetadata.getFieldPosition(f1), engineMetadata.getFieldPosition(f2)));
		return orderedFields; 
	}

}
