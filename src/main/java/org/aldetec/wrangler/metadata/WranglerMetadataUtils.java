package org.aldetec.wrangler.metadata;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldType;

/**
 * Helpers shared by the source analyzers.
 */
public final class WranglerMetadataUtils {

	/** at most this many bytes (chars) of a source are analyzed */
	private static final int MAX_SOURCE_SIZE = 4 * 1024 * 1024;

	private static final String FALLBACK_CHARSET = "windows-1252";

	/**
	 * Integer patterns come first. The decimal ones allow up to 15 fraction digits.
	 */
	private static final List<String> NUMBER_FORMATS = List.of("#", "#,##0", "0.###############", "#,##0.###############");

	/**
	 * These properties are counted with the precision flag, and their preferred value is the
	 * maximum.
	 */
	private static final List<String> PRECISION_PROPERTIES = List.of("length", "scale");

	private WranglerMetadataUtils() {
	}

	/**
	 * Reads the stream to its end, at most {@link #MAX_SOURCE_SIZE} bytes; a longer source is cut after its last line break.
	 */
	public static byte[] readSource(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// Reading goes on until more than MAX_SOURCE_SIZE is held, overshooting by at most one
		// buffer, so cutLength can tell an exactly 4 MiB source from a longer one.
		while (out.size() <= MAX_SOURCE_SIZE && (count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		byte[] data = out.toByteArray();
		return Arrays.copyOf(data, cutLength(data.length, i -> data[i]));
	}

	/**
	 * Reads the reader to its end, at most {@link #MAX_SOURCE_SIZE} chars; a longer source is cut after its last line break.
	 */
	public static char[] readSource(Reader reader) throws IOException {
		CharArrayWriter out = new CharArrayWriter();
		char[] buffer = new char[8192];
		int count;
		while (out.size() <= MAX_SOURCE_SIZE && (count = reader.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		char[] data = out.toCharArray();
		return Arrays.copyOf(data, cutLength(data.length, i -> data[i]));
	}

	/**
	 * @return the length of read data kept: all of it up to {@link #MAX_SOURCE_SIZE}, else up to the last line break
	 */
	private static int cutLength(int length, IntUnaryOperator charAt) {
		if (length <= MAX_SOURCE_SIZE) {
			return length;
		}
		// This scans back from the limit to the nearest '\n' or '\r' and keeps it.
		int end = MAX_SOURCE_SIZE;
		while (end > 0 && charAt.applyAsInt(end - 1) != '\n' && charAt.applyAsInt(end - 1) != '\r') {
			end--;
		}
		// Zero means there is no line break in the first MAX_SOURCE_SIZE units, so the data is cut
		// mid-line at the limit.
		return end > 0 ? end : MAX_SOURCE_SIZE;
	}

	/**
	 * Guesses the charset of the data: by its byte order mark, else UTF-8 if the data is valid UTF-8, else windows-1252.
	 */
	public static String detectCharset(byte[] data) {
		// The 4-byte UTF-32LE mark must be tested before UTF-16LE, because it begins with the same
		// FF FE.
		if (startsWith(data, 0xEF, 0xBB, 0xBF)) {
			return "UTF-8";
		} else if (startsWith(data, 0x00, 0x00, 0xFE, 0xFF)) {
			return "UTF-32BE";
		} else if (startsWith(data, 0xFF, 0xFE, 0x00, 0x00)) {
			return "UTF-32LE";
		} else if (startsWith(data, 0xFE, 0xFF)) {
			return "UTF-16BE";
		} else if (startsWith(data, 0xFF, 0xFE)) {
			return "UTF-16LE";
		} else if (data.length == 0) {
			return Defaults.DataParser.DEFAULT_CHARSET_DECODER;
		}
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer bytes = ByteBuffer.wrap(data);
		// endOfInput false: a multi-byte sequence cut at the very end is tolerated
		boolean utf8 = !decoder.decode(bytes, CharBuffer.allocate(data.length), false).isError() && bytes.remaining() < 4;
		return utf8 ? "UTF-8" : FALLBACK_CHARSET;
	}

	private static boolean startsWith(byte[] data, int... prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			// Java bytes are signed (0xEF reads as -17), so masking is needed to compare with the
			// unsigned values.
			if ((data[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return DecimalFormat patterns tried when parsing numbers, integer patterns first
	 */
	public static List<String> getNumberFormatList() {
		return NUMBER_FORMATS;
	}

	/**
	 * Counts the property values of one value of the given type.
	 */
	public static void fillPropertyValuesCounters(DataFieldType type, Map<String, String> properties, Map<DataFieldType, Map<String, FieldPropertyValues>> counters) {
		Map<String, FieldPropertyValues> typeCounters = counters.computeIfAbsent(type, t -> new HashMap<>());
		for (Map.Entry<String, String> property : properties.entrySet()) {
			// Null property values are not counted.
			if (property.getValue() != null) {
				typeCounters.computeIfAbsent(property.getKey(), name -> new FieldPropertyValues(name, PRECISION_PROPERTIES.contains(name)))
						.addValue(property.getValue());
			}
		}
	}

	/**
	 * @return property name to its preferred value (maximum for precision properties, otherwise the most common one)
	 */
	public static Map<String, String> getPreferredPropertyValues(Map<String, FieldPropertyValues> counters) {
		Map<String, String> result = new HashMap<>();
		for (FieldPropertyValues values : counters.values()) {
			result.put(values.getName(), values.getValue());
		}
		return result;
	}

	/**
	 * Converts a Java date pattern to an Excel date format.
	 * @param format date pattern, optionally prefixed by "java:"; a format prefixed by "excel:" is returned without the prefix
	 */
	public static String getExcelDateFormat(String format) {
		// Null or empty input is returned unchanged.
		if (format == null || format.isEmpty()) {
			return format;
		}
		if (format.startsWith("excel:")) {
			return format.substring("excel:".length());
		}
		if (format.startsWith("java:")) {
			format = format.substring("java:".length());
		}
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			int end = i + 1;
			// A quoted literal becomes an Excel double-quoted string, e.g. 'T' gives "T". An
			// escaped quote '' gives a single quote.
			if (c == '\'') {
				end = format.indexOf('\'', end);
				end = end < 0 ? format.length() : end + 1;
				String literal = format.substring(i + 1, Math.max(i + 1, end - 1));
				result.append(literal.isEmpty() ? "'" : "\"" + literal + "\"");
				i = end;
				continue;
			}
			// The length of a run of the same letter picks the Excel code, e.g. "MMM" gives "mmm".
			while (end < format.length() && format.charAt(end) == c) {
				end++;
			}
			int n = end - i;
			switch (c) {
				case 'y': case 'd': case 'm': case 's':
					result.append(String.valueOf(c).repeat(n));
					break;
				case 'M':
					// More than four M's still maps to "mmmm".
					result.append("m".repeat(Math.min(n, 4)));
					break;
				case 'E':
					result.append(n >= 4 ? "dddd" : "ddd");
					break;
				case 'H': case 'k': case 'h': case 'K':
					// 12- or 24-hour display is decided in Excel by whether AM/PM is present,
					// which only 'a' adds.
					result.append(n >= 2 ? "hh" : "h");
					break;
				case 'a':
					result.append("AM/PM");
					break;
				case 'S':
					// Fraction digits become zeros, e.g. "ss.SSS" gives "ss.000".
					result.append("0".repeat(n));
					break;
				default:
					// Letters with no Excel counterpart, such as z, are dropped and other
					// characters are copied. The trim removes spaces this leaves at the ends, e.g.
					// "HH:mm z" gives "hh:mm".
					if (!Character.isLetter(c)) {
						result.append(format, i, end);
					}
					break;
			}
			i = end;
		}
		return result.toString().trim();
	}

}
