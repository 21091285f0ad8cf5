// Stand-in for the engine class org.aldetec.util.file.FileUtils: resolution of (URL-encoded) paths against
// a context URL, and streams on the resolved files.
package org.aldetec.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Pattern;

public class FileUtils {

	private static final Pattern PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*");

	private FileUtils() {
	}

	/** URL of a URL string with protocol, or of a plain filesystem path. */
	public static URL getFileURL(String contextUrl) throws MalformedURLException {
		if (PROTOCOL.matcher(contextUrl).matches()) {
			return new URL(contextUrl);
		}
		return new File(contextUrl).getAbsoluteFile().toURI().toURL();
	}

	/** Resolves a URL-encoded path against the context URL (null means the current directory). */
	private static URL resolve(URL contextUrl, String path) throws MalformedURLException {
		if (contextUrl == null) {
			contextUrl = new File("").getAbsoluteFile().toURI().toURL();
		}
		return new URL(contextUrl, path);
	}

	public static File getJavaFile(URL contextUrl, String path) {
		try {
			return new File(resolve(contextUrl, path).toURI());
		} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Not a local file: " + path, e);
		}
	}

	public static InputStream getInputStream(URL contextUrl, String path) throws IOException {
		return resolve(contextUrl, path).openStream();
	}

	/** Opens the resolved local file for writing; compressLevel is not supported (-1 = none). */
	public static OutputStream getOutputStream(URL contextUrl, String path, boolean append, int compressLevel) throws IOException {
		try {
			return new FileOutputStream(getJavaFile(contextUrl, path), append);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
