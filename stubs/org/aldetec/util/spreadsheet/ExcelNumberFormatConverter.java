// Stand-in for the engine's ExcelNumberFormatConverter: Excel number formats <-> java.text.DecimalFormat patterns.
package org.aldetec.util.spreadsheet;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

public class ExcelNumberFormatConverter {

	private static final String GENERAL = "General";
	private static final String EXCEL_PREFIX = "excel:";
	/** colour, condition and locale-only tags, which do not change the displayed digits */
	private static final Pattern IGNORED_TAG = Pattern.compile("\\[(\\$-[0-9A-Fa-f]+|[A-Za-z]+[0-9]*|[<>=]+-?[0-9.]+)\\]");

	public static class Result {

		public enum Type { OK, NOT_SUPPORTED }

		private final Type type;
		private final String targetFormatString;

		Result(Type type, String targetFormatString) {
			this.type = type;
			this.targetFormatString = targetFormatString;
		}

		public Type getType() {
			return type;
		}

		public String getTargetFormatString() {
			return targetFormatString;
		}
	}

	private static final Result NOT_SUPPORTED = new Result(Result.Type.NOT_SUPPORTED, null);

	/**
	 * @return DecimalFormat pattern of the Excel number format; OK with null target for General
	 */
	public Result cloverFormat(String excelFormat) {
		if (excelFormat == null || excelFormat.isEmpty() || excelFormat.equalsIgnoreCase(GENERAL)) {
			return new Result(Result.Type.OK, null);
		}
		List<String> sections = ExcelTypeConverter.splitSections(IGNORED_TAG.matcher(excelFormat).replaceAll(""));
		if (sections.size() > 2 || sections.size() == 2 && !sections.get(1).equals("-" + sections.get(0))) {
			return NOT_SUPPORTED;
		}
		String format = sections.get(0);
		StringBuilder target = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == '"') {
				int end = format.indexOf('"', i + 1);
				if (end < 0) {
					return NOT_SUPPORTED;
				}
				appendLiteral(target, format.substring(i + 1, end));
				i = end;
			} else if (c == '\\' && i + 1 < format.length()) {
				appendLiteral(target, format.substring(i + 1, i + 2));
				i++;
			} else if (c == ',' && (i + 1 == format.length() || "0#".indexOf(format.charAt(i + 1)) < 0)) {
				return NOT_SUPPORTED; // scaling by thousands
			} else if ("0#,.%".indexOf(c) >= 0) {
				target.append(c);
			} else if ("$-+(): ".indexOf(c) >= 0) {
				appendLiteral(target, String.valueOf(c));
			} else {
				return NOT_SUPPORTED;
			}
		}
		String pattern = target.toString();
		if (pattern.indexOf('0') < 0 && pattern.indexOf('#') < 0) {
			return NOT_SUPPORTED;
		}
		try {
			new DecimalFormat(pattern);
		} catch (IllegalArgumentException e) {
			return NOT_SUPPORTED;
		}
		return new Result(Result.Type.OK, pattern);
	}

	private static void appendLiteral(StringBuilder target, String literal) {
		if (!literal.isEmpty()) {
			target.append('\'').append(literal.replace("'", "''")).append('\'');
		}
	}

	/**
	 * @return Excel number format of the engine (DecimalFormat) pattern; an "excel:" prefixed format is returned without the prefix
	 */
	public Result excelFormat(String engineFormat) {
		if (engineFormat == null || engineFormat.isEmpty()) {
			return new Result(Result.Type.OK, GENERAL);
		}
		if (engineFormat.startsWith(EXCEL_PREFIX)) {
			return new Result(Result.Type.OK, engineFormat.substring(EXCEL_PREFIX.length()));
		}
		StringBuilder target = new StringBuilder();
		boolean integerPart = true;
		int lastIntegerDigit = -1;
		boolean integerZero = false;
		for (int i = 0; i < engineFormat.length(); i++) {
			char c = engineFormat.charAt(i);
			if (c == '\'') {
				int end = engineFormat.indexOf('\'', i + 1);
				if (end < 0) {
					return NOT_SUPPORTED;
				}
				target.append(end == i + 1 ? "\\'" : "\"" + engineFormat.substring(i + 1, end) + "\"");
				i = end;
				continue;
			}
			if ("0#,.%".indexOf(c) < 0) {
				return NOT_SUPPORTED;
			}
			if (c == '.') {
				integerPart = false;
			} else if (integerPart && (c == '0' || c == '#')) {
				lastIntegerDigit = target.length();
				integerZero |= c == '0';
			}
			target.append(c);
		}
		if (lastIntegerDigit < 0 && target.indexOf("#") < 0 && target.indexOf("0") < 0) {
			return NOT_SUPPORTED;
		}
		if (lastIntegerDigit >= 0 && !integerZero) {
			target.setCharAt(lastIntegerDigit, '0');
		}
		return new Result(Result.Type.OK, target.toString());
	}
}
