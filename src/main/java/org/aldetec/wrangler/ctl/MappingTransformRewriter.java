/*
 * Turns a mapping component's CTL transform, in place, into a function named stepNTransform that
 * takes inRec and outRec record parameters. preProcess derives the name and builds both parameter
 * declarations from the first input and output edge metadata, so it must run before traversal.
 * Traversal renames transform, appends the parameters, copies top-level variable declarations into
 * the front of its body and replaces field accesses with member accesses on inRec or outRec.
 * postProcess then removes those declarations from the top level.
 */
package org.aldetec.wrangler.ctl;

import java.util.ArrayList;

import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFIdentifier;
import org.aldetec.ctl.ASTnode.CLVFMemberAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFParameters;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFType;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.data.TLType;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MMetadata;

/**
 * Rewrites a CLVF transform of a Mapping component into a function which can get reused
 * inside a CTL2 component. Algorithm looks for multiple things:
 * 
 * 1. a top-level (global) variable declaration
 * 2. a transform() function which needs to have read/write record variable declarations as first parameters
 *
 */
public class MappingTransformRewriter extends NavigatingVisitor {

	private final MComponent originalComponent;
	private final CLVFStart originalTransform;
	/**
	 * functionName, inRec and outRec are set only by preProcess and used during traversal.
	 */
	private String functionName;
	private CLVFVariableDeclaration inRec, outRec;
	
	private MappingTransformRewriter(MComponent originalComponent, CLVFStart originalTransform) {
		this.originalComponent = originalComponent;
		this.originalTransform = originalTransform;
	}

	/**
	 * The returned node is the same object that was passed in, now modified.
	 */
	public static CLVFStart rewriteTransform(MComponent originalComponent, CLVFStart originalTransform) {
		MappingTransformRewriter rewriter = new MappingTransformRewriter(originalComponent, originalTransform);

		rewriter.preProcess();
		originalTransform.jjtAccept(rewriter, null);
		rewriter.postProcess();
		
		return originalTransform;
	}

	/**
	 * Filled during traversal. Only globals visited before the transform body are copied into it,
	 * so they must precede that function in the tree.
	 */
	private ArrayList<CLVFVariableDeclaration> globals = new ArrayList<>();
	private CLVFFunctionDeclaration transformFunction;
	
	/**
	 * Example: a component id for stage 1, step 3 yields step3Transform; any stage other than 1
	 * throws IllegalStateException.
	 */
	private void preProcess() {
		// get the function name
		int stageNumber = GraphModelUtils.getStageNumber(originalComponent.getId());
		int stepNumber = GraphModelUtils.getStepNumber(originalComponent.getId());
		
		if (stageNumber != 1) {
			throw new IllegalStateException("Stage number != 1 requires changes in MappingTransformRewriter code");
		}
		
		functionName = "step" + stepNumber + "Transform";
				
		// build the record parameter declarations
		MMetadata metaIn = originalComponent.getInputEdges().get(0).getMetadata();
		CLVFType inRecType = new CLVFType(TLType.forRecord(metaIn.toEngineMetadata()));
		inRecType.setMetadataName(metaIn.getName());
		inRec = WranglerCTLGenerator.variableDeclaration(inRecType, "inRec");
		
		MMetadata metaOut = originalComponent.getOutputEdges().get(0).getMetadata();
		CLVFType outRecType = new CLVFType(TLType.forRecord(metaOut.toEngineMetadata()));
		outRecType.setMetadataName(metaOut.getName());
		outRec = WranglerCTLGenerator.variableDeclaration(outRecType, "outRec");
		
	}
	
	private void postProcess() {
		for (CLVFVariableDeclaration globalDecl: globals) {
			// Each declaration's index is looked up again before removal, because every removal
			// shifts the indexes of the later children.
			int childToRemoveIndex = originalTransform.indexOf(globalDecl);
			originalTransform.removeChild(childToRemoveIndex);
		}
	}
	
	@Override
	public Object visit(CLVFVariableDeclaration variable, Object data) {
		// global variable - declared at transform level
		SimpleNode parent = (SimpleNode) variable.jjtGetParent(); 
		
		// Only direct children of the transform root count as globals.
		if (parent != originalTransform) {
			return super.visit(variable, data);
		}
		
		globals.add(variable);
		return super.visit(variable, data);
	}

	@Override
	public Object visit(CLVFFunctionDeclaration function, Object data) {
		if (!function.getName().equals("transform")) {
			return super.visit(function, data);
		}
		
		// The function is renamed and remembered before its children are visited, so its parameter
		// list and body can be recognised as its direct children.
		function.setName(functionName);
		this.transformFunction = function;
		
		return super.visit(function, data);
	}
	
	@Override
	public Object visit(CLVFParameters params, Object data) {
		// params node right under transform function
		SimpleNode parent = (SimpleNode) params.jjtGetParent();
		
		// The two record parameters are appended after any existing ones. Returning null skips
		// traversal of the parameter list.
		if (parent != transformFunction) {
			return super.visit(params, data);
		}
		
		// we need to add two parameters
		inRec.jjtSetParent(params);
		params.addChild(inRec);
		
		outRec.jjtSetParent(params);
		params.addChild(outRec);

		return null;
	}
	
	@Override
	public Object visit(CLVFBlock block, Object data) {
		// function block - we need to copy in local global variables
		SimpleNode parent = (SimpleNode) block.jjtGetParent();
		
		if (parent != transformFunction) {
			return super.visit(block, data);
		}
		
		// Inserted at indexes 0 to n-1, so the globals keep their order and come before the body's
		// existing statements.
		if (globals.size() > 0) {
			for (int childToAddIndex = 0; childToAddIndex < globals.size(); childToAddIndex++) {
				CLVFVariableDeclaration globalDecl = globals.get(childToAddIndex);
				globalDecl.jjtSetParent(block);
				block.insertChild(globalDecl, childToAddIndex);				
			}
		}
		
		return super.visit(block, data);
	}
	
	/**
	 * Example: an input access to field x becomes inRec.x and an output access becomes outRec.x.
	 * The resolved type is copied over so later type users still see it.
	 */
	@Override
	public Object visit(CLVFFieldAccessExpression field, Object data) {
		// field access
		CLVFMemberAccessExpression member = new CLVFMemberAccessExpression();
		member.setName(field.getFieldName());
		member.setWildcard(field.isWildcard());
		
		member.setType(field.getType());
		
		CLVFIdentifier ident = new CLVFIdentifier();
		// The identifier is bound to the same declaration nodes that were added as parameters.
		ident.setVariable(field.isOutput() ? outRec : inRec);
		member.addChild(ident);

		SimpleNode parent = (SimpleNode) field.jjtGetParent();
		int childToReplaceIndex = parent.indexOf(field);
		member.jjtSetParent(parent);
		// In JJTree, adding a child at an existing index overwrites that slot, so the new member
		// access replaces the field access.
		parent.jjtAddChild(member, childToReplaceIndex);

		// do not process children of the field access
		return null;
	}
}
