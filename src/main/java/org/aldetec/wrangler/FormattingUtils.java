package org.aldetec.wrangler;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.WJob;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;

/**
 * Formatting (format, locale, time zone) of metadata fields.
 *
 */
public final class FormattingUtils {

	/** Server default locale in engine notation, e.g. "en.US" */
	public static final String DEFAULT_LOCALE = toEngineLocale(Locale.getDefault());
	/** Server default time zone id */
	public static final String DEFAULT_TIMEZONE = TimeZone.getDefault().getID();

	/**
	 * The same keys are cleared by removeFormatting and filled by resolveFormatting.
	 */
	private static final String[] FORMATTING_PROPERTIES = { "format", "locale", "timeZone" };

	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DEFAULT_INTEGER_FORMAT = "#";
	private static final String DEFAULT_DECIMAL_FORMAT = "#.##########";

	private FormattingUtils() {
	}

	/** @return the locale in engine notation, e.g. "en.US" */
	public static String toEngineLocale(Locale locale) {
		// For example, English with country US gives "en.US", and a locale without a country gives
		// just "en".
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

	/**
	 * Makes the effective formatting of the fields explicit, in place: the job's format table
	 * wins over the detected format, missing properties get the defaults of the field type.
	 */
	public static void resolveFormatting(WJob job, MMetadata metadata) {
		for (MMetadataField field : metadata.getFields()) {
			MMetadataFieldType type = field.getType();
			// Internal fields and the VARIANT, AUTODETECT, INTEGER and NUMBER graph types are left
			// untouched.
			if (field.isInternal() || type == MMetadataFieldType.VARIANT || type == MMetadataFieldType.AUTODETECT
					|| type == MMetadataFieldType.INTEGER || type == MMetadataFieldType.NUMBER) {
				continue;
			}
			WPrimitiveType primitiveType = WPrimitiveType.fromGraphType(type);
			Map<String, String> properties = field.getProperties();
			Map<String, String> userFormatting = job.getFormatTable().getFormattingProperties(field.getName(), primitiveType);
			// The user's formatting overwrites detected values. The defaults below only fill keys
			// that are still absent, so this step must come first.
			if (userFormatting != null) {
				properties.putAll(userFormatting);
			}
			switch (primitiveType) {
			case DATE:
				properties.putIfAbsent("format", DEFAULT_DATE_FORMAT);
				properties.putIfAbsent("locale", DEFAULT_LOCALE);
				properties.putIfAbsent("timeZone", DEFAULT_TIMEZONE);
				break;
			case INTEGER:
				properties.putIfAbsent("format", DEFAULT_INTEGER_FORMAT);
				properties.putIfAbsent("locale", DEFAULT_LOCALE);
				break;
			case DECIMAL:
				properties.putIfAbsent("format", DEFAULT_DECIMAL_FORMAT);
				properties.putIfAbsent("locale", DEFAULT_LOCALE);
				break;
			// Other primitive types keep whatever properties they already have.
			default:
			}
		}
	}
}
