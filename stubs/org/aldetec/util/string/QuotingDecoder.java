// Stand-in for the ETL engine's QuotingDecoder: recognises CSV quote characters (a fixed one, or " and ' when none is set)
// and strips the quotes of a quoted value.
package org.aldetec.util.string;

public class QuotingDecoder {

	private Character quoteChar;

	private char openingQuote;

	public Character getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
	}

	/** A start quote is remembered: with no fixed quote char only the same char ends the quoted section. */
	public boolean isStartQuote(char c) {
		boolean start = quoteChar != null ? c == quoteChar : c == '"' || c == '\'';
		if (start) {
			openingQuote = c;
		}
		return start;
	}

	public boolean isEndQuote(char c) {
		return c == (quoteChar != null ? quoteChar : openingQuote);
	}

	/**
	 * @return the text between a surrounding quote pair with doubled quotes collapsed, or the value itself when it is not quoted
	 */
	public CharSequence decode(CharSequence value) {
		int length = value.length();
		if (length < 2) {
			return value;
		}
		char quote = value.charAt(0);
		boolean quoted = quoteChar != null ? quote == quoteChar : quote == '"' || quote == '\'';
		if (!quoted || value.charAt(length - 1) != quote) {
			return value;
		}
		String q = String.valueOf(quote);
		return value.subSequence(1, length - 1).toString().replace(q + q, q);
	}
}
