/*
 * Models a validation step that checks whether a column value lies between a lower and an upper
 * bound, where the type of the bounds follows the column's metadata type. getTransformCode reads
 * the column type and rejects any type other than string, long, decimal and date. It turns each
 * non-empty bound into a CTL constant with StepUtils.createConstant and checks the pair before
 * handing everything to WranglerCTLGenerator. checkMinMax and compareMinMax parse those constants
 * back into Java values to compare them. The bounds, the inclusion flags, ignoreCase and the
 * message are stored in the properties map as strings.
 */
package org.aldetec.wrangler.job.model.step;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;

/**
 * WValidateValueRange step model implementation.
 *
 * Validates an arbitrary type of value given min and max value; the type
 * is specified on input column.
 */
public class WValidateValueRange extends AbstractValidationStep {

	public final static String STEP_TYPE = "VALIDATE_VALUE_RANGE";

	public final static String PROPERTY_MIN = "min";
	public final static String PROPERTY_INCLUDE_MIN = "includeMin";
	public final static String PROPERTY_MAX = "max";
	public final static String PROPERTY_INCLUDE_MAX = "includeMax";
	public final static String PROPERTY_IGNORE_CASE = "ignoreCase";
	public final static String PROPERTY_ERROR_MESSAGE = "errorMessage";

	private String min;
	private boolean includeMin;
	private String max;
	private boolean includeMax;
	private boolean ignoreCase;
	private String errorMessage;

	public void setMin(String min) {
		this.min = min;
	}

	public void setIncludeMin(boolean includeMin) {
		this.includeMin = includeMin;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public void setIncludeMax(boolean includeMax) {
		this.includeMax = includeMax;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	protected String getTransformCode(MMetadata inputMetadata) {
		// The field is looked up by the parent's inputColumnName, and its type decides both how
		// the bounds are written as constants and how they are compared.
		MMetadataFieldType fieldType = inputMetadata.getField(inputColumnName).getType();

		if (!EnumSet.of(MMetadataFieldType.STRING, MMetadataFieldType.LONG, MMetadataFieldType.DECIMAL,
				MMetadataFieldType.DATE).contains(fieldType)) {
			reportConversionError("Invalid column type '" + fieldType + "'", "inputColumnName");
		}

		// we validate the ranges; a range can be half-open (only min or only max)
		String minValue = null;
		// Either bound may be left empty to give a half-open range; an empty bound stays null
		// here.
		if (!StringUtils.isEmpty(min)) {
			minValue = StepUtils.createConstant(fieldType, min, this, PROPERTY_MIN);
		}

		String maxValue = null;
		if (!StringUtils.isEmpty(max)) {
			maxValue = StepUtils.createConstant(fieldType, max, this, PROPERTY_MAX);
		}

		// This check runs after both constants are built, because the comparison parses the
		// converted constants rather than the raw text.
		checkMinMax(minValue, maxValue, fieldType);

		// the CTL transform code will be constructed now from the input properties
		return WranglerCTLGenerator.validateValueRangeTransform(
				this.inputColumnName,
				fieldType,
				minValue,
				this.includeMin,
				maxValue,
				this.includeMax,
				this.ignoreCase,
				this.errorMessage,
				this.acceptEmpty, StepContext.of(this, inputMetadata));
	}

	private void checkMinMax(String minValue, String maxValue, MMetadataFieldType datatype) {
		// At least one bound must be given. When only one is present, no ordering check is made.
		if (StringUtils.isEmpty(minValue) && StringUtils.isEmpty(maxValue)) {
			reportConversionError("No range specified", null);
		}

		if (!StringUtils.isEmpty(minValue) && !StringUtils.isEmpty(maxValue)) {
			// Equal bounds pass, because only a positive comparison result is reported as an
			// error.
			if (compareMinMax(minValue, maxValue, datatype) > 0) {
				reportConversionError("Minimum is greater than maximum", null);
			}
		}
	}

	/**
	 * Parses each constant into the Java type for datatype and returns a negative, zero or
	 * positive value, following compareTo.
	 */
	private int compareMinMax(String minValue, String maxValue, MMetadataFieldType datatype) {
		int compareResult = 0;

		switch (datatype) {
		// Dates are parsed from their CTL constants into LocalDateTime values and compared in time
		// order.
		case DATE:
			LocalDateTime dateTimeMin = StepDatetimeUtils.parseCTLConstantToLocalDateTime(minValue);
			LocalDateTime dateTimeMax = StepDatetimeUtils.parseCTLConstantToLocalDateTime(maxValue);

			compareResult = dateTimeMin.compareTo(dateTimeMax);
			break;

		case LONG:
			Long min = StepUtils.parseCTLConstantToLong(minValue);
			Long max = StepUtils.parseCTLConstantToLong(maxValue);

			compareResult = min.compareTo(max);
			break;
		case DECIMAL:
			BigDecimal minDecimal = StepUtils.parseCTLConstantToDecimal(minValue);
			BigDecimal maxDecimal = StepUtils.parseCTLConstantToDecimal(maxValue);

			compareResult = minDecimal.compareTo(maxDecimal);
			break;
		// Strings are compared as the constants produced by createConstant. With ignoreCase, min a
		// and max B pass. Without it, a (char code 97) sorts after B (66), so the range is
		// reported as inverted.
		case STRING:
			if (this.ignoreCase) {
				compareResult = minValue.compareToIgnoreCase(maxValue);
			} else {
				compareResult = minValue.compareTo(maxValue);
			}

			break;
		default:
			throw new IllegalArgumentException("Unknown type: " + datatype.getName());
		}

		return compareResult;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String, String> mergedProperties = super.toProperties();
		mergedProperties.put(PROPERTY_MIN, min);
		mergedProperties.put(PROPERTY_INCLUDE_MIN, Boolean.toString(includeMin));
		mergedProperties.put(PROPERTY_MAX, max);
		mergedProperties.put(PROPERTY_INCLUDE_MAX, Boolean.toString(includeMax));
		mergedProperties.put(PROPERTY_IGNORE_CASE, Boolean.toString(ignoreCase));
		mergedProperties.put(PROPERTY_ERROR_MESSAGE, errorMessage);

		return mergedProperties;
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WValidateValueRange step = new WValidateValueRange();
		AbstractValidationStep.fromProperties(step, properties);

		step.setMin(properties.get(PROPERTY_MIN));
		// Boolean.valueOf returns false for a missing key, so any flag absent from the map is set
		// to false.
		step.setIncludeMin(Boolean.valueOf(properties.get(PROPERTY_INCLUDE_MIN)));
		step.setMax(properties.get(PROPERTY_MAX));
		step.setIncludeMax(Boolean.valueOf(properties.get(PROPERTY_INCLUDE_MAX)));
		step.setIgnoreCase(Boolean.valueOf(properties.get(PROPERTY_IGNORE_CASE)));
		step.setErrorMessage(properties.get(PROPERTY_ERROR_MESSAGE));

		return step;
	}
}
