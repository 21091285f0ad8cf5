/*
 * Converts date and time constants typed in the UI into the fixed yyyy-MM-dd HH:mm:ss CTL form,
 * and parses that form back. Input patterns are tried in order, datetime patterns before date-only
 * ones, and the first pattern that parses wins.
 */
package org.aldetec.wrangler.job.model.step;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public class StepDatetimeUtils {
	
	/**
	 * Single-letter fields accept one or two digits, so both 3 and 03 are valid for month, day,
	 * hour, minute and second.
	 */
	private static final String[] INPUT_DATE_TIME_FORMATS = {"yyyy-M-d H:m:s", "yyyy-M-d H:m"};
	private static final String[] INPUT_DATE_FORMATS = {"yyyy-M-d"};
	private static final DateTimeFormatter ctlDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final List<DateTimeFormatter> inputDateTimeFormatters = new ArrayList<>();
	private static final List<DateTimeFormatter> inputDateFormatters = new ArrayList<>();
	static {
		for (String format : INPUT_DATE_TIME_FORMATS) {
			inputDateTimeFormatters.add(DateTimeFormatter.ofPattern(format));
		}
		for (String format : INPUT_DATE_FORMATS) {
			inputDateFormatters.add(DateTimeFormatter.ofPattern(format));
		}
	}

	/** Try to parse datetime constant written in UI format and return it in CTL format. */
	public static String convertLocalDateTimeToCTLConstant(String value) {
		for (DateTimeFormatter formatter : inputDateTimeFormatters) {
			try {
				LocalDateTime dateValue = LocalDateTime.parse(value, formatter);
				return ctlDateTimeFormatter.format(dateValue);
			} catch (DateTimeParseException e) {
			}
		}
		// try also date-only format
		for (DateTimeFormatter formatter : inputDateFormatters) {
			try {
				LocalDate dateValue = LocalDate.parse(value, formatter);
				// A date-only value becomes midnight of that day, so its time part is 00:00:00.
				return ctlDateTimeFormatter.format(dateValue.atStartOfDay());
			} catch (DateTimeParseException e) {
			}
		}
		
		// Reached when no pattern parses the whole value.
		throw new IllegalArgumentException("Invalid input string: " + value);
	}

	public static LocalDateTime parseCTLConstantToLocalDateTime(String value) {
		try {
			return LocalDateTime.parse(value, ctlDateTimeFormatter);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
}
