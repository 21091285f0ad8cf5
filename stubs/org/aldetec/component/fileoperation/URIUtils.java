// Stand-in for the engine class org.aldetec.component.fileoperation.URIUtils: percent-encoding of paths.
package org.aldetec.component.fileoperation;

import java.nio.charset.StandardCharsets;

public class URIUtils {

	private static final String ALLOWED = "-._~!$&'()*+,;=:@/";

	private URIUtils() {
	}

	/** Percent-encodes (UTF-8) every character not allowed in a URI path; keeps '/'. */
	public static String urlEncodePath(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ALLOWED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}
}
