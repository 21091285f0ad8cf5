// Stand-in for the engine class org.aldetec.util.formatter.NumericFormatterFactory: number formatters from
// a DecimalFormat pattern and an engine locale (en.US, en_US or en-US).
package org.aldetec.util.formatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumericFormatterFactory {

	private NumericFormatterFactory() {
	}

	public static DecimalFormat createNumberFormatter(String format, String locale) {
		Locale l = locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('.', '-').replace('_', '-'));
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(l);
		if (format != null) {
			formatter.applyPattern(format);
		}
		return formatter;
	}
}
