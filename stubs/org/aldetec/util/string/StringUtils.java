// Stand-in for the ETL engine's StringUtils: emptiness, quoting, CTL string escaping, integer test
// and the normalisation of names into valid, unique identifiers.
package org.aldetec.util.string;

import java.math.BigInteger;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static String quote(CharSequence s) {
		return "\"" + s + "\"";
	}

	public static String apostrophe(CharSequence s) {
		return "'" + s + "'";
	}

	/** Strips one pair of enclosing double quotes and undoes the escaping of backslashes and quotes inside them. */
	public static String unquote(String s) {
		if (s == null || s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) {
			return s;
		}
		return s.substring(1, s.length() - 1).replaceAll("\\\\([\\\\\"])", "$1");
	}

	/** @return the body of a CTL string literal holding the given text */
	public static String stringToSpecCharStrict(CharSequence s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (Character.isISOControl(c)) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @return -1 if the text is not an integer, 0 if it fits an int, 1 if it fits only a long, 2 if it is larger
	 */
	public static short isInteger(CharSequence s) {
		if (s == null || !s.toString().matches("[+-]?[0-9]+")) {
			return -1;
		}
		BigInteger value = new BigInteger(s.toString());
		if (value.bitLength() < 32) {
			return 0;
		}
		return (short) (value.bitLength() < 64 ? 1 : 2);
	}

	/**
	 * @return the name as a valid identifier: diacritics stripped, other characters than letters, digits and
	 *         underscore replaced by underscores, an underscore before a leading digit; a valid name is unchanged
	 */
	public static String normalizeName(String name) {
		if (name != null && VALID_NAME.matcher(name).matches()) {
			return name;
		}
		if (isEmpty(name)) {
			return "_";
		}
		String ascii = COMBINING_MARKS.matcher(Normalizer.normalize(name, Normalizer.Form.NFD)).replaceAll("");
		String result = ascii.replaceAll("[^A-Za-z0-9_]", "_");
		return Character.isDigit(result.charAt(0)) ? "_" + result : result;
	}

	/** @return the names normalised and made unique, in the same order */
	public static String[] normalizeNames(String... names) {
		return normalizeNames(Arrays.asList(names), null);
	}

	/** @return the names normalised and made unique among themselves and against the existing names */
	public static String[] normalizeNames(List<String> names, Collection<String> existingNames) {
		String[] result = new String[names.size()];
		Set<String> taken = new HashSet<>();
		if (existingNames != null) {
			taken.addAll(existingNames);
		}
		Set<String> wanted = new HashSet<>();
		for (int i = 0; i < result.length; i++) {
			result[i] = normalizeName(names.get(i));
			wanted.add(result[i]);
		}
		for (int i = 0; i < result.length; i++) {
			String name = result[i];
			if (taken.contains(name)) {
				int counter = 1;
				while (taken.contains(name + "_" + counter) || wanted.contains(name + "_" + counter)) {
					counter++;
				}
				name = name + "_" + counter;
			}
			result[i] = name;
			taken.add(name);
		}
		return result;
	}
}
