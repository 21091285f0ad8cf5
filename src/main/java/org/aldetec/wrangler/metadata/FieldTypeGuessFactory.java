/*
 * Creates a new guesser for the requested strategy on each call; an unrecognized value yields
 * null.
 */
package org.aldetec.wrangler.metadata;

public class FieldTypeGuessFactory {

	public enum GuessType {
		MAJORITY,
		RELEVANCY
	}
	
	public static FieldTypeGuess getFieldTypeGuess(GuessType guessType) {
		switch (guessType) {
		case MAJORITY:
			return new MajorityTypeGuess();
		case RELEVANCY:
			return new RelevancyTypeGuess();
		default:
			return null;
		}
	}
	
}
