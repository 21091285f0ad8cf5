// Stand-in for the engine's ExcelTypeConverter: the java.text.SimpleDateFormat pattern of a cell's Excel date format.
package org.aldetec.util.spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ExcelTypeConverter {

	/** locale, colour and condition tags; elapsed time tags ([h], [mm], ...) are kept to be rejected */
	private static final Pattern IGNORED_TAG = Pattern.compile("\\[(?![hms]+\\])[^\\]]*\\]", Pattern.CASE_INSENSITIVE);

	/**
	 * @return SimpleDateFormat pattern equivalent to the cell's Excel date format, null if it has none
	 */
	public String cloverFormat(Cell cell) {
		String format = splitSections(IGNORED_TAG.matcher(cell.getStyle().getDataFormatString()).replaceAll("")).get(0);
		boolean amPm = format.toUpperCase(Locale.ROOT).matches(".*(AM/PM|A/P).*");
		List<String> tokens = new ArrayList<>();
		for (int i = 0; i < format.length();) {
			char c = Character.toLowerCase(format.charAt(i));
			int end = i + 1;
			if (format.regionMatches(true, i, "AM/PM", 0, 5)) {
				end = i + 5;
			} else if (format.regionMatches(true, i, "A/P", 0, 3)) {
				end = i + 3;
			} else if (c == '"') {
				end = format.indexOf('"', i + 1) + 1;
				if (end == 0) {
					return null;
				}
			} else if (c == '\\') {
				end = Math.min(i + 2, format.length());
			} else if ("ymdhs0".indexOf(c) >= 0) {
				while (end < format.length() && Character.toLowerCase(format.charAt(end)) == c) {
					end++;
				}
			} else if (c == '[' || Character.isLetter(c)) {
				return null; // elapsed time, era or other codes
			}
			tokens.add(format.substring(i, end));
			i = end;
		}
		StringBuilder pattern = new StringBuilder();
		for (int t = 0; t < tokens.size(); t++) {
			String token = tokens.get(t);
			String lower = token.toLowerCase(Locale.ROOT);
			int len = token.length();
			switch (lower.charAt(0)) {
			case 'y':
				pattern.append(len <= 2 ? "yy" : "yyyy");
				break;
			case 'm':
				if (len > 4) {
					return null;
				}
				pattern.append(len <= 2 && isMinute(tokens, t) ? lower : "MMMM".substring(0, len));
				break;
			case 'd':
				pattern.append(len <= 2 ? lower : len == 3 ? "EEE" : "EEEE");
				break;
			case 'h':
				pattern.append((amPm ? "hh" : "HH").substring(0, Math.min(len, 2)));
				break;
			case 's':
				pattern.append("ss".substring(0, Math.min(len, 2)));
				break;
			case '0':
				if (t < 2 || !tokens.get(t - 1).equals(".") || tokens.get(t - 2).charAt(0) != 's' && tokens.get(t - 2).charAt(0) != 'S') {
					return null;
				}
				pattern.append("SSS".substring(0, Math.min(len, 3)));
				break;
			case 'a':
				pattern.append('a');
				break;
			case '"':
				appendLiteral(pattern, token.substring(1, len - 1));
				break;
			case '\\':
				appendLiteral(pattern, token.substring(1));
				break;
			default:
				appendLiteral(pattern, token);
			}
		}
		return pattern.toString();
	}

	/** m/mm is minutes right after an hour or right before seconds */
	private static boolean isMinute(List<String> tokens, int index) {
		for (int i = index - 1; i >= 0; i--) {
			char c = Character.toLowerCase(tokens.get(i).charAt(0));
			if ("ymdhs".indexOf(c) >= 0) {
				if (c == 'h') {
					return true;
				}
				break;
			}
		}
		for (int i = index + 1; i < tokens.size(); i++) {
			char c = Character.toLowerCase(tokens.get(i).charAt(0));
			if ("ymdhs".indexOf(c) >= 0) {
				return c == 's';
			}
		}
		return false;
	}

	private static void appendLiteral(StringBuilder pattern, String literal) {
		if (literal.isEmpty()) {
			return;
		}
		boolean quote = literal.chars().anyMatch(ch -> Character.isLetter(ch) || ch == '\'');
		pattern.append(quote ? "'" + literal.replace("'", "''") + "'" : literal);
	}

	/** Splits an Excel format into its ;-separated sections, ignoring ; in quotes or after \. */
	static List<String> splitSections(String format) {
		List<String> sections = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '\\') {
				i++;
			} else if (c == ';' && !quoted) {
				sections.add(format.substring(start, i));
				start = i + 1;
			}
		}
		sections.add(format.substring(start));
		return sections;
	}
}
