// Stand-in for the ETL engine's Defaults: the default values the project reads.
package org.aldetec.data;

public final class Defaults {

	/** Charset of CTL source code. */
	public static final String DEFAULT_SOURCE_CODE_CHARSET = "UTF-8";

	private Defaults() {
	}

	public static final class DataParser {
		public static final String DEFAULT_CHARSET_DECODER = "UTF-8";
	}

	public static final class CSVAnalyzer {
		/** Lines read to guess delimiters and types. */
		public static final int LINES_TO_ANALYZE = 1000;
		/** Percentage of values a type must reach before its super-types are considered. */
		public static final int MAJORITY_TYPE_GUESS_THRESHOLD = 95;
	}

	public static final class XLSAnalyzer {
		/** Rows analysed from the first row. */
		public static final int LINES_TO_ANALYZE = 1000;
	}

	public static final class Wrangler {
		public static final int MAX_NUMBER_OF_COLUMNS = 1000;
		public static final String DEFAULT_SORT_LOCALE = "en.US";
	}
}
