/*
 * Static persistence helpers: converting a one-character string to a Character and rejecting
 * characters XmlUtils deems invalid in XML.
 */
package org.aldetec.wrangler.job.persistence;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.util.XmlUtils;

public class Utils {

	public static Character stringToChar(String input) {
		if (input == null) {
			return null;
		}
		// Empty or multi-character input throws; only null input returns null.
		if (input.length() != 1) {
			throw new AldetecRuntimeException("Cannot convert string '" + input + "' to char.");
		}
		return input.charAt(0);
	}
	
	public static void checkInvalidXmlChar(Character c) {
		if (!XmlUtils.isValidCharacter(c)) {
			throw new AldetecRuntimeException("Invalid XML character (code 0x" + Integer.toHexString(c) + ").");
		}
	}
	
	/**
	 * Throws on the first invalid character and otherwise returns the input unchanged, so it can
	 * wrap an expression.
	 */
	public static String checkInvalidXmlChars(String s) {
		for (int i=0; i<s.length(); i++) {
			 checkInvalidXmlChar(s.charAt(i));
		}
		return s;
	}
}
