package org.aldetec.wrangler.job.model.step.property;

import org.aldetec.util.string.StringUtils;

/**
 * This is a basic class for property values which can be deserialized into Model and serialized into
 * String delimited by colon.
 *
 */
public abstract class DelimitedProperty {
	
	private static final String VALUE_DELIMITER = ":";
	
	// in order to allow colons (:) in last (target) segment, there may be only one split per string
	// the other segments - such as column names - must not contain colons (:)
	private static final int SPLITTING_LIMIT = 2;

	/**
	 * Parses the passed value according to the following pattern:
	 * "segment1:segment2". The delimiter ":" can occur only once, it's intended for
	 * the target column selection value. The first segment can be empty, but the passed value
	 * must be not null and the second segment, if present, must be not empty.
	 * 
	 * Valid values:
	 *  - "segment"
	 *  - "segment1:segment2"
	 *  
	 * Invalid values:
	 *  - null
	 *  - ":"
	 */
	protected static String[] parseSegments(String value) {
		// With limit 2, trailing empty strings are kept, so "A:" yields ["A", ""] and is rejected
		// below. Everything after the first colon stays in the second segment.
		String[] segments = value == null ? null : value.split(VALUE_DELIMITER, SPLITTING_LIMIT);
		
		if (segments == null || segments.length == 0) {
			throw new IllegalArgumentException("Step property must have at least 1 segment: " + value);
		}
		
		if (segments.length == 2 && "".equals(segments[1])) {
			throw new IllegalArgumentException("Step property contains delimiter but no value: " + value);
		}
		
		return segments;
	}
	
	protected static String serialize(String...segments) {
		// serialize("NUMBER", "3") gives "NUMBER:3". A colon inside any segment but the last moves
		// the split when read back.
		return String.join(VALUE_DELIMITER, segments);
	}
	

	/**
	 * enumClass must be an enum type, since getEnumConstants returns null for other classes.
	 */
	protected static <T> T getEnumValue(Class<T> enumClass, String value) {
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("value must contain some selected option");
		}
		T selection = null;
		for (T e : enumClass.getEnumConstants()) {
			// Matches toString exactly, case included, so "all" does not match ALL.
			if (e.toString().equals(value)) {
				selection = e;
				break;
			}
		}
		if (selection == null) {
			throw new IllegalArgumentException("unsupported value: " + value);
		}
		return selection;
	}

}
