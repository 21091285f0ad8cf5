package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;

/**
 * WValidateEmail step model implementation.
 *
 * It executes a validation of e-mail address.
 */
public class WValidateEmail extends AbstractValidationStep {

	public final static String STEP_TYPE = "VALIDATE_EMAIL";

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	/**
	 * Only the input column and acceptEmpty configure this check; the inherited properties are all
	 * it stores.
	 */
	@Override
	protected String getTransformCode(MMetadata inputMetadata) {
		// only one string column as input
		return WranglerCTLGenerator.validateEmailTransform(
				this.inputColumnName,
				this.acceptEmpty,
				StepContext.of(this, inputMetadata));
	}

	/**
	 * No properties beyond the shared validation ones are read.
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WValidateEmail step = new WValidateEmail();
		AbstractValidationStep.fromProperties(step, properties);

		return step;
	}
}
