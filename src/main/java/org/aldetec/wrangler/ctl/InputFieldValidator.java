package org.aldetec.wrangler.ctl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFIdentifier;
import org.aldetec.ctl.ASTnode.CLVFIfStatement;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.NavigatingVisitor;

/**
 * A navigating visitor which finds uses of input fields in CLVF field access
 * and adds an IF statement with validity check of that field each place it is
 * used.
 *
 */
public class InputFieldValidator extends NavigatingVisitor {

	/**
	 * Keyed by node identity, so each block object gets its own entry. The fields per block keep
	 * their first-use order.
	 */
	private IdentityHashMap<CLVFBlock, Set<String>> inputFieldsUsedInBlocks = new IdentityHashMap<>();
	
	private InputFieldValidator() {
		// NOP
	}
	
	@Override
	public Object visit(CLVFFieldAccessExpression node, Object data) {
		// A null field name would make no usable check, so it is skipped.
		if (node.isOutput() || node.isWildcard() || node.getFieldName() == null) return data;
		
		String usedFieldName = node.getFieldName();
		
		CLVFBlock parentBlock = getParentBlock(node);
		
		// if this field was used in any of the ancestor blocks, don't mark it to be reused
		if (!isUsedInAncestors(usedFieldName, parentBlock)) {
			Set<String> usedFields = inputFieldsUsedInBlocks.get(parentBlock);

			if (usedFields == null) {
				usedFields = new LinkedHashSet<>();
				inputFieldsUsedInBlocks.put(parentBlock, usedFields);
			}
			
			// really new usage
			usedFields.add(usedFieldName);
		}
		
		return data;
	}
	
	/**
	 * Starts from the block's parent, so the block itself is not searched. Duplicates within one
	 * block are merged by the set.
	 */
	private boolean isUsedInAncestors(String inputfieldName, CLVFBlock block) {
		final CLVFBlock parentBlock = getParentBlock(block);

		if (parentBlock == null) return false;
		
		Set<String> fieldsUsedInParent = inputFieldsUsedInBlocks.get(parentBlock);
		
		// if field was used in ancestor, stop
		if (fieldsUsedInParent != null && fieldsUsedInParent.contains(inputfieldName)) {
			return true;
		}
		
		return isUsedInAncestors(inputfieldName, parentBlock);
	}
	
	private CLVFBlock getParentBlock(Node node) {
		return getParentBlockInternal(node.jjtGetParent());
	}

	private CLVFBlock getParentBlockInternal(Node node) {
		if (node == null) {
			return null;
		}
		
		if (node instanceof CLVFBlock) {
			return (CLVFBlock) node;
		}
		
		return getParentBlockInternal(node.jjtGetParent());
	}
	
	/**
	 * Uses the CTL variables usedInputFieldNamesInExpression and targetFieldName, with no error
	 * message prefix.
	 */
	public static void insertValidityChecks(CLVFBlock node) {
		insertValidityChecks(node, WranglerCTLGenerator.variable("usedInputFieldNamesInExpression"), Collections.singletonList(WranglerCTLGenerator.variable("targetFieldName")), null);
	}
	
	public static void insertValidityChecks(CLVFBlock node, CLVFIdentifier usedInputFieldsNames, List<SimpleNode> targetFields, String errorMessagePrefix) {
		InputFieldValidator inputFieldValidator = new InputFieldValidator();
		node.jjtAccept(inputFieldValidator, null);

		for (Map.Entry<CLVFBlock, Set<String>> entry: inputFieldValidator.inputFieldsUsedInBlocks.entrySet()) {
			CLVFBlock block = entry.getKey();
			int index = 0;
			
			for (String usedInputField: entry.getValue()) {
				// generate if statement
				CLVFIfStatement inputFieldValidityCheck = WranglerCTLGenerator.inputFieldValidityCheck(usedInputField, usedInputFieldsNames, targetFields, errorMessagePrefix);
				
				// reinsert as child
				inputFieldValidityCheck.jjtSetParent(block);
				// The running index puts the checks at the top of the block, ahead of its existing
				// statements, in first-use order.
				block.insertChild(inputFieldValidityCheck, index++);
			}
			
		}
	}
	
}
