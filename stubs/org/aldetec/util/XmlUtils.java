// Stand-in for the ETL engine's XmlUtils: the XML 1.0 character rule.
package org.aldetec.util;

public class XmlUtils {

	/** @return true if the character may appear in an XML 1.0 document */
	public static boolean isValidCharacter(char c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
	}
}
