package org.aldetec.wrangler;

import java.util.Locale;
import java.util.TimeZone;

import org.aldetec.wrangler.graph.model.MMetadataField;

/**
 * Formatting (format, locale, time zone) of metadata fields.
 *
 */
public final class FormattingUtils {

	/** Server default locale in engine notation, e.g. "en.US" */
	public static final String DEFAULT_LOCALE = toEngineLocale(Locale.getDefault());
	/** Server default time zone id */
	public static final String DEFAULT_TIMEZONE = TimeZone.getDefault().getID();

	private static final String[] FORMATTING_PROPERTIES = { "format", "locale", "timeZone" };

	private FormattingUtils() {
	}

	private static String toEngineLocale(Locale locale) {
		return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "." + locale.getCountry();
	}

	/**
	 * Removes the type specific formatting properties of the field.
	 */
	public static void removeFormatting(MMetadataField field) {
		for (String property : FORMATTING_PROPERTIES) {
			field.getProperties().remove(property);
		}
	}
}
