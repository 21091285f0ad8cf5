/*
 * Lets subclasses edit the parsed CTL tree of the generic expression transform before it is
 * printed, so a fixing step changes generated code instead of writing its own.
 */
package org.aldetec.wrangler.job.model.step;

import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;

public abstract class AbstractErrorFixingStep extends AbstractTransformationStep {

	@Override
	protected String getTransformCode(String targetColumnName, String expression, MMetadata inputMetadata, MMetadata outputMetadata) {
		CLVFStart start = WranglerCTLGenerator.genericExpressionTransform(targetColumnName, expression, StepContext.of(this, inputMetadata, outputMetadata));
		modifyTransformCode(start, targetColumnName, inputMetadata);
		return WranglerCTLGenerator.print(start);
	}
	
	/**
	 * Receives the tree after it is generated and before it is printed; changes made to it in
	 * place are what print returns.
	 */
	protected abstract void modifyTransformCode(CLVFStart start, String targetColumnName, MMetadata metadata);

}
