/*
 * Checks Luhn validation: spaces, hyphens and a no-break space between digit groups are ignored, a
 * wrong final digit fails, and a letter throws IllegalArgumentException.
 */
package org.aldetec.wrangler.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CreditCardValidatorTest {

	@Test
	void luhnChecksum() {
		CreditCardValidator validator = new CreditCardValidator();
		assertTrue(validator.validateChecksum("4111 1111-1111\u00a01111"));
		assertFalse(validator.validateChecksum("4111 1111 1111 1112"));
		assertThrows(IllegalArgumentException.class, () -> validator.validateChecksum("4111x"));
	}
}
