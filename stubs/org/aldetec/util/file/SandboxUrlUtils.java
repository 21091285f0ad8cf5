// Stand-in for the engine class org.aldetec.util.file.SandboxUrlUtils: sandbox URL building.
package org.aldetec.util.file;

public class SandboxUrlUtils {

	private SandboxUrlUtils() {
	}

	/** Returns {@code sandbox://code/path}. */
	public static String getSandboxPath(String sandboxCode, String path) {
		return "sandbox://" + sandboxCode + (path.startsWith("/") ? "" : "/") + path;
	}
}
