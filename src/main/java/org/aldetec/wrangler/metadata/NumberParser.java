/*
 * Decides whether a text value is an integer, long or decimal number, and records its digit
 * length, its scale, and the locale and pattern that read it. init builds one DecimalFormat per
 * locale for each pattern from WranglerMetadataUtils, plus a prefilter regex. parseNumber then
 * tries the locales in initialization order, skips those whose prefilter rejects the text, and
 * returns the first strict parse. A parse counts as strict only when it consumes the whole text
 * and formatting the number back reproduces that text, apart from trailing zeros. Matchers and one
 * ParsePosition are reused across calls, so one instance must not be used from several threads at
 * once.
 */
package org.aldetec.wrangler.metadata;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberParser {

	private static class NumberFormatting {
		
		DecimalFormat formatter;
		
		String format;

		public NumberFormatting(DecimalFormat formatter, String format) {
			this.formatter = formatter;
			this.format = format;
		}
		
	}

	/**
	 * Matches an optional dot or comma followed by zeros, i.e. text that formatting may drop
	 * without changing the value, such as ".00" or "0".
	 */
	private static final Pattern TRAILING_ZEROES_PATTERN = Pattern.compile("[\\.,]?0+");

	//number formats for each initialized locale
    private Map<Locale, List<NumberFormatting>> numberFormats;

    /**
     * Keyed by the same locales as numberFormats; each matcher is reset with new input for every
     * check instead of being recreated.
     */
    private Map<Locale, Matcher> numberFilter;

    /**
     * Shared by every parse; getTempParsePostion resets it before each use.
     */
    private ParsePosition tempParsePosition;
	
	private Matcher trailingZeroesMatcher;
	
	public NumberParser() {
		trailingZeroesMatcher = TRAILING_ZEROES_PATTERN.matcher("");
        numberFormats = new LinkedHashMap<>();
        numberFilter = new LinkedHashMap<>();
        tempParsePosition = new ParsePosition(0);
	}

    /**
     * Initialize number parser for passed locales. The locales have to be ordered by their priorities
     * to secure ordered parsing.
     * @param locales set of locales to initialize with
     */
    public void init(Set<Locale> locales) {
    	// The set's iteration order is copied into the LinkedHashMaps and fixes which locale wins
    	// when several could parse a value.
    	for (Locale locale : locales) {
	        List<NumberFormatting> formatters = new ArrayList<>();
	        for (String format : WranglerMetadataUtils.getNumberFormatList()) {
	        	DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
	            DecimalFormat numberFormat = new DecimalFormat(format, symbols);
	            // Patterns with a decimal point parse to BigDecimal, so the exact digits and scale
	            // survive. Other patterns give Long, or Double when the value is fractional or too
	            // large for a long.
	            if (format.contains(".")) {
	                numberFormat.setParseBigDecimal(true);
	            }
	            formatters.add(new NumberFormatting(numberFormat, format));
	        }
	        numberFormats.put(locale, formatters);
	        numberFilter.put(locale, getNumberFilterMatcher(new DecimalFormatSymbols(locale).getCurrencySymbol()));
    	}
    }

    private Matcher getNumberFilterMatcher(String currencySymbol) {
        currencySymbol = Pattern.quote(currencySymbol);
        // Accepts an optional currency symbol at either end, around a body made only of the listed
        // digits, signs, separators, spaces and exponent letters. It cheaply rejects text before
        // any DecimalFormat is tried, but it is not a full syntax check.
        return Pattern.compile("^(" + currencySymbol + ")?[-+0-9.,^; Ee]+(" + currencySymbol + ")?$").matcher("");
    }
	
    public NumberProperties parseNumber(CharSequence seq) {
        for (Map.Entry<Locale, List<NumberFormatting>> formats : numberFormats.entrySet()) {
        	Locale locale = formats.getKey();
            Matcher matcher = numberFilter.get(locale);
            matcher.reset(seq);
            if (!matcher.matches()) {
            	continue;
            }
            // Formats are tried in pattern-list order, and the first strict parse wins, stamped
            // with the locale and pattern that produced it.
            for (NumberFormatting formatting : formats.getValue()) {
                NumberProperties result = parseNumber(seq, formatting.formatter);
                if (result != null) {
                    result.setLocale(formats.getKey());
                    result.setFormat(formatting.format);
                    return result;
                }
            }
        }
        return null;
    }

    public NumberProperties parseNumber(CharSequence seq, DecimalFormat numberFormat) {
        Number resultNumber = parseStrict(seq, numberFormat);
        if (resultNumber == null) {
            return null;
        }
        
        NumberProperties result = null;
        if (resultNumber instanceof Long) {
            long resultLong = resultNumber.longValue();

            int length = getIntegerLength(resultLong);
            // The lower bound is exclusive, so Integer.MIN_VALUE itself becomes LONG, and
            // Long.MIN_VALUE yields null. For example, 3000000000 exceeds Integer.MAX_VALUE and
            // becomes LONG with length 10.
            if ((resultLong <= Integer.MAX_VALUE) && resultLong > Integer.MIN_VALUE) {

                result = new NumberProperties(NumberProperties.INTEGER_TYPE, length, 0);
            } else if (resultLong != Long.MIN_VALUE) {
                result = new NumberProperties(NumberProperties.LONG_TYPE, length, 0);
            }
            // else value too high/low
            // result = null
        } else if (resultNumber instanceof Double) {
            // A Double gives no reliable digit counts, so they are taken from the text itself.
            result = getDecimalResult(seq, numberFormat);
        } else if (resultNumber instanceof BigDecimal) {
            result = getDecimalResult((BigDecimal) resultNumber, numberFormat);
        }
        
        return result;
    }
    
    /**
     * Parses the whole value and checks, that it parses as the same number, as is stored in the input
     */
    private Number parseStrict(CharSequence seq, DecimalFormat numberFormat) {
    	String stringSeq = seq.toString();
        ParsePosition parsePosition = getTempParsePostion();
        Number resultNumber = numberFormat.parse(stringSeq, parsePosition);
        // Requires no error and the whole input consumed, so "12abc" fails even though
        // DecimalFormat would read 12 from it.
        if (resultNumber != null && parsePosition.getErrorIndex() == -1 && parsePosition.getIndex() == seq.length()) {
            String reformatted = numberFormat.format(resultNumber);
            // If the pattern had to round or cut digits, the reformatted text is no longer a
            // prefix of the input, and the value is rejected.
            if (isTheSameNumber(stringSeq, reformatted)) {
                return resultNumber;
            }
            //Number parses, but input doesn't equal the value after reformatting - this usually means, that the number was cut
        }
        return null;
    }
    
    private boolean isTheSameNumber(String original, String reformatted) {
        int indexOf = original.indexOf(reformatted);  //beginning should always equal
        if (indexOf != 0) {
        	return false;
        }
        // Only a leftover of zeros is allowed: input "5.00" reformatted as "5" leaves ".00", which
        // TRAILING_ZEROES_PATTERN matches.
        if (original.length() > reformatted.length()) {
            String suffix = original.substring(reformatted.length());
            trailingZeroesMatcher.reset(suffix);
            return trailingZeroesMatcher.matches();
        }                        
        return true;
    }

    private int getIntegerLength(long number) {
        int length = 0;
        // Counts the digits of the magnitude, so -45 gives 2; 0 is handled apart, because the loop
        // would not run for it.
        number = Math.abs(number);
        if (number == 0) {
            return 1;
        }
        while (number != 0) { //1234 : 123 : 12 : 1
            number = number / 10;
            length++; //4 : 3 : 2 : 1
        }
        
        return length;
    }

    private NumberProperties getDecimalResult(CharSequence seq, DecimalFormat numberFormat) {
        // With '.' as the decimal mark and ',' for grouping, "-1,234.5" splits into "-1,234" and
        // "5". Removing the commas leaves "-1234", which is 5 characters, and the negative prefix
        // takes one off, so the length is 4 and the scale is 1.
        String[] split = seq.toString().split(Pattern.quote(String.valueOf(numberFormat.getDecimalFormatSymbols().getDecimalSeparator())));
        String groupingSeparator = Pattern.quote(String.valueOf(numberFormat.getDecimalFormatSymbols().getGroupingSeparator()));
        int digitsBeforeDecimalMark = split[0].toString().replaceAll(groupingSeparator, "").length();

        int digitsAfterDecimalMark = 0;
        if (split[0].startsWith(numberFormat.getNegativePrefix())) {
            digitsBeforeDecimalMark--;
        }
        if (split.length == 2) {
            digitsAfterDecimalMark = split[1].length();
        }
        
        return new NumberProperties(NumberProperties.DECIMAL_TYPE, digitsBeforeDecimalMark, digitsAfterDecimalMark);
    }

    private NumberProperties getDecimalResult(BigDecimal resultNumber, DecimalFormat numberFormat) {
        // Integer digits are precision minus scale: 12.50 has precision 4 and scale 2, giving
        // length 2 and scale 2.
        return new NumberProperties(NumberProperties.DECIMAL_TYPE, resultNumber.precision() - resultNumber.scale(), resultNumber.scale());
    }

    private ParsePosition getTempParsePostion() {
        // Both indexes must be reset, because a failed parse leaves them changed and the next
        // strict check reads them.
        tempParsePosition.setIndex(0);
        tempParsePosition.setErrorIndex(-1);
        return tempParsePosition;
    }
    
    /**
     * Holder for inferred number properties
     */
    static class NumberProperties {
    	
    	/**
    	 * Plain int codes; each instance created in NumberParser gets exactly one of them, so
    	 * exactly one of isInteger, isLong and isDecimal is true.
    	 */
    	static final int INTEGER_TYPE = 1;
    	
    	static final int LONG_TYPE = 2;
    	
    	static final int DECIMAL_TYPE = 3;
    	
        private int type;
        
        private int length;
        
        private int scale;
        
        /**
         * format and locale stay null unless the locale-loop parseNumber fills them; the
         * two-argument parseNumber leaves them unset.
         */
        private String format;
        
        private Locale locale;
        
        public NumberProperties(int type, int length, int scale) {
            this.type = type;
            this.length = length;
            this.scale = scale;
        }

        public boolean isInteger() {
        	return type == INTEGER_TYPE;
        }
        
        public boolean isLong() {
        	return type == LONG_TYPE;
        }
        
        public boolean isDecimal() {
        	return type == DECIMAL_TYPE;
        }
        
        public String getLengthValue() {
        	return Integer.toString(length);
        }
        
        public String getScaleValue() {
        	return Integer.toString(scale);
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

    }

}
