// Stand-in for the ETL engine's UnicodeBlanks: the blank test, no-break spaces included.
package org.aldetec.util.string;

public class UnicodeBlanks {

	public static boolean isBlank(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	public static boolean isBlank(CharSequence s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!isBlank(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
