/*
 * Models a validation step that checks whether one input column holds a phone number, with an
 * optional region. The region text is stored and serialized exactly as given. It is turned into a
 * code only in getTransformCode, which passes that code to WranglerCTLGenerator with the column
 * and the acceptEmpty flag.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;

public class WValidatePhoneNumber extends AbstractValidationStep {

	public final static String STEP_TYPE = "VALIDATE_PHONE_NUMBER";

	public final static String PROPERTY_PHONE_REGION = "region";

	private String region;

	public void setRegion(String region) {
		this.region = region;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	protected String getTransformCode(MMetadata inputMetadata) {
		// only one string column as input
		return WranglerCTLGenerator.validatePhoneNumberTransform(
				this.inputColumnName,
				getRegionCode(this.region),
				this.acceptEmpty,
				StepContext.of(this, inputMetadata));
	}

	/**
	 * Empty text, or "None" in any letter case, gives an empty code. Text longer than two
	 * characters is cut to its first two and upper-cased, so "germany" gives "GE". Text of two
	 * characters or fewer is returned as is, so "de" stays lower-case.
	 */
	private String getRegionCode(String regionValue) {
		if (StringUtils.isEmpty(regionValue) || regionValue.equalsIgnoreCase("None")) {
			return "";
		}

		String resolvedCode = regionValue;
		if (resolvedCode.length() > 2) {
			resolvedCode = resolvedCode.substring(0, 2).toUpperCase();
		}

		return resolvedCode;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_PHONE_REGION, region);

		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WValidatePhoneNumber step = new WValidatePhoneNumber();
		AbstractValidationStep.fromProperties(step, properties);

		step.setRegion(properties.get(PROPERTY_PHONE_REGION));

		return step;
	}
}
