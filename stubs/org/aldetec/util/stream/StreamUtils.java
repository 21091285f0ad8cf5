// Stand-in for the ETL engine's StreamUtils: reading a whole stream as text and skipping a byte order mark.
package org.aldetec.util.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

public class StreamUtils {

	private static final Map<String, byte[]> BOMS = Map.of(
			"UTF-8", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF },
			"UTF-16BE", new byte[] { (byte) 0xFE, (byte) 0xFF },
			"UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE },
			"UTF-32BE", new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF },
			"UTF-32LE", new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 });

	public static String convertStreamToString(InputStream in, String charsetName, boolean closeStream) throws IOException {
		if (in == null) {
			throw new IOException("No input stream");
		}
		try {
			return new String(in.readAllBytes(), charsetName);
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}

	/**
	 * @return the stream without a leading byte order mark of the given charset
	 */
	public static InputStream wrapInputStream(InputStream in, String charsetName) {
		byte[] bom = BOMS.get(Charset.forName(charsetName).name());
		if (bom == null) {
			return in;
		}
		PushbackInputStream result = new PushbackInputStream(in, bom.length);
		try {
			byte[] start = result.readNBytes(bom.length);
			if (!Arrays.equals(start, bom)) {
				result.unread(start);
			}
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return result;
	}
}
