/*
 * Strips blanks and hyphens from a card number and checks the remaining digits with the Luhn mod
 * 10 checksum. Any other character makes parseNumber throw IllegalArgumentException.
 */
package org.aldetec.wrangler.util;

import org.aldetec.util.string.UnicodeBlanks;

/**
 *
 * This credit card validator implements LUHN algorithm (mod 10) for credit card checksum
 * validation.
 *
 */
public class CreditCardValidator {

    public boolean validateChecksum(String number) {
        String parsed = parseNumber(number);
        // The empty check matters because an empty digit string would sum to 0 and pass the mod 10
        // test.
        return !parsed.isEmpty() && luhnChecksumVerify(parsed);
    }

    private String parseNumber(String input) {
        final int length = input.length();
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            final char ch = input.charAt(i);
            if (Character.isDigit(ch)) {
                result.append(ch);
            } else if (UnicodeBlanks.isBlank(ch)) {
                continue;
            } else if (ch == '-') {
                continue;
            } else {
                throw new IllegalArgumentException("Illegal character: \'" + ch + "\'");
            }
        }
        return result.toString();
    }

    private boolean luhnChecksumVerify(String digits) {
        final int length = digits.length();
        int sum = 0;
        for (int i = length - 1; i >= 0; i--) {
            final int digit = Character.getNumericValue(digits.charAt(i));
            // Positions count from the rightmost digit starting at 1, and even positions are
            // doubled. For "79", 9 adds 9, and 7 doubles to 14, which adds 5, so the sum is 14 and
            // the check fails.
            if ((length - i) % 2 == 0) { //even
                int prod = digit * 2;
                sum += prod > 9 ? prod - 9 : prod;  // prod>9 equivalent to prod: 1 + (prod%10)
            } else { //odd
                sum += digit;
            }
        }
        return sum % 10 == 0; // modulo 10 == 0
    }

}
