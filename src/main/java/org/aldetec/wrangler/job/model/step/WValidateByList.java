/*
 * Models a validation step that checks one input column against a fixed list of allowed values.
 * The list is held as the raw newline-separated text split into entries, so toProperties joins it
 * back with newlines and fromProperties splits it again. getTransformCode, which overrides the
 * parent's hook, cleans the list and passes it to WranglerCTLGenerator together with the column,
 * the error message and the ignoreCase and acceptEmpty flags.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;

public class WValidateByList extends AbstractValidationStep {

	public final static String PROPERTY_ERROR_MESSAGE = "errorMessage";
	public final static String PROPERTY_VALUES = "values";
	public final static String PROPERTY_IGNORE_CASE = "ignoreCase";

	public final static String STEP_TYPE = "VALIDATE_BY_LIST";

	private String errorMessage;
	private List<String> values;
	private boolean ignoreCase;

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * String.split drops trailing empty strings but keeps inner ones, so a, then a blank line,
	 * then b with a final newline gives three entries: a, an empty one and b. The empty entry is
	 * skipped later, in getTransformCode.
	 */
	public void setValues(String rawValues) {
		this.values = Arrays.asList(rawValues.split("\n"));
	}

	public String getValues() {
		return values.stream().collect(Collectors.joining("\n"));
	}

	public void setIgnoreCase(String ignoreCase) {
		// parseBoolean gives true only for "true" in any letter case; null or any other text gives
		// false.
		this.ignoreCase = Boolean.parseBoolean(ignoreCase);
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	protected String getTransformCode(MMetadata inputMetadata) {
		// only one string column as input
		List<String> allowedValues = new ArrayList<>();
		// Each entry is trimmed, and any entry that StringUtils.isEmpty then reports as empty is
		// dropped. With ignoreCase, entries are also lower-cased, so " Red " and "BLUE" become red
		// and blue, and the generator receives the same flag.
		for (String value : values) {
			value = value.trim();
			if (!StringUtils.isEmpty(value)) {
				if (this.ignoreCase) {
					allowedValues.add(value.toLowerCase());
				} else {
					allowedValues.add(value);
				}
			}
		}

		return WranglerCTLGenerator.validateListTransform(
				this.inputColumnName,
				this.errorMessage,
				allowedValues,
				this.ignoreCase,
				this.acceptEmpty,
				StepContext.of(this, inputMetadata));
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// The stored values keep their spaces exactly as entered; trimming applies only to the
		// list used for code generation.
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_ERROR_MESSAGE, errorMessage);
		mergedProperties.put(PROPERTY_VALUES, getValues());
		mergedProperties.put(PROPERTY_IGNORE_CASE, String.valueOf(ignoreCase));

		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WValidateByList step = new WValidateByList();
		AbstractValidationStep.fromProperties(step, properties);

		step.setErrorMessage(properties.get(PROPERTY_ERROR_MESSAGE));
		step.setValues(properties.get(PROPERTY_VALUES));
		step.setIgnoreCase(properties.get(PROPERTY_IGNORE_CASE));

		return step;
	}
}
