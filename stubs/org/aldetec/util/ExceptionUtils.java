// Stand-in for the engine class org.aldetec.util.ExceptionUtils: cause-chain walking (root cause, message, instanceof).
package org.aldetec.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionUtils {

	private ExceptionUtils() {
	}

	/** Last throwable of the cause chain; stops on cycles. */
	public static Throwable getRootCause(Throwable t) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		while (t.getCause() != null && seen.put(t, Boolean.TRUE) == null) {
			t = t.getCause();
		}
		return t;
	}

	/** User-facing message of the throwable, its class name if it has none. */
	public static String getMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}

	/** True if the throwable or any of its causes is an instance of the type. */
	public static boolean instanceOfRecursive(Throwable t, Class<? extends Throwable> type) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		for (; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}
}
