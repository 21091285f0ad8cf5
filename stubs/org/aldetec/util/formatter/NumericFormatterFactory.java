// Stand-in for the ETL engine's NumericFormatterFactory: a number formatter for a field's format and locale.
package org.aldetec.util.formatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumericFormatterFactory {

	/**
	 * @param format DecimalFormat pattern, null for the locale's default number format
	 * @param locale locale such as en.US, en_US or en-US, null for the default locale
	 */
	public static DecimalFormat createNumberFormatter(String format, String locale) {
		Locale l = locale == null || locale.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('.', '-').replace('_', '-'));
		return format == null ? (DecimalFormat) NumberFormat.getInstance(l) : new DecimalFormat(format, new DecimalFormatSymbols(l));
	}
}
