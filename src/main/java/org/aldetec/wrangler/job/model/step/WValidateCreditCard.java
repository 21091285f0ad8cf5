package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;

/**
 * WValidateCreditCard step model implementation.
 *
 * It executes a validation of Credit card number.
 */
public class WValidateCreditCard extends AbstractValidationStep {

	public final static String STEP_TYPE = "VALIDATE_CREDIT_CARD";

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	/**
	 * Only the input column and acceptEmpty configure this check, so the inherited toProperties
	 * stores everything this step needs.
	 */
	@Override
	protected String getTransformCode(MMetadata inputMetadata) {
		// only one string column as input
		return WranglerCTLGenerator.validateCreditCardTransform(
				this.inputColumnName,
				this.acceptEmpty,
				StepContext.of(this, inputMetadata));
	}

	/**
	 * No properties beyond the shared validation ones are read.
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WValidateCreditCard step = new WValidateCreditCard();
		AbstractValidationStep.fromProperties(step, properties);

		return step;
	}
}
