package org.aldetec.wrangler.job.model.step.property;

import java.util.Arrays;
import java.util.List;

import org.aldetec.util.string.StringUtils;

/**
 * This is a model of a (de)serializer for step property with either a constant value or percentage value.
 * The property has 1 segment - constant value or percentage value.
 * 
 *
 */
public class ConstOrPercent {

    public enum Type {
        CONSTANT, PERCENTAGE;
    }

	private Type valueType;

	private String value;

	public ConstOrPercent(Type valueType, String value) {
		this.valueType = valueType;
		this.value = value;
	}

	public Type getValueType() {
		return valueType;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Checks if {@link #value} consists of only valid characters.
	 * @throws IllegalArgumentException if {@link #value} contains a character other than a digit, '.', '+' or '-'.
	 */
	public void checkValue() {
		// Only the set of characters is checked, not their order or count. deserialize does not
		// call this, so callers must call it separately.
		List<Character> allowedChars = Arrays.asList('.', '+', '-');

		for (Character c : value.toCharArray()) {
		    if (!Character.isDigit(c) && !allowedChars.contains(c)) {
		        throw new IllegalArgumentException("Invalid value '" + serialize(this) + "' - character '" + c + "' is not allowed");
		    }
		}
	};

	public static ConstOrPercent deserialize(String value) {
		if (value == null || StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Step property must not be empty");
		}

		// Only text before the first '%' is kept. "12%" gives PERCENTAGE "12", and "12%x" also
		// gives "12".
		int percentIndex = value.indexOf("%");
		String numericString = percentIndex >= 0 ? value.substring(0, percentIndex) : value;

		// A bare "%" leaves nothing before the sign and is rejected.
		if (StringUtils.isEmpty(numericString)) {
			throw new IllegalArgumentException("Invalid value '" + numericString + "' - can not be empty");
		}

		if (percentIndex >= 0) {
			return new ConstOrPercent(Type.PERCENTAGE, numericString);
		} else {
			return new ConstOrPercent(Type.CONSTANT, numericString);
		}
	}

	public static String serialize(ConstOrPercent property) {
		if (property.valueType == Type.PERCENTAGE) {
			// The stripped '%' is re-appended, so "12%" round-trips.
			return property.value + "%";
		} else {
			return property.value;
		}
	}

}
