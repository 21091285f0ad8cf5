package org.aldetec.wrangler.metadata.csv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.XmlUtils;
import org.aldetec.util.stream.StreamUtils;
import org.aldetec.util.string.QuotingDecoder;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.metadata.FieldTypeDescriptor;
import org.aldetec.wrangler.metadata.FieldTypeGuessFactory;
import org.aldetec.wrangler.metadata.SourceAnalyzer;
import org.aldetec.wrangler.metadata.WranglerMetadataUtils;

/**
 * CSV content analyzer.
 * Analyzes CSV file or CSV fragment and extracts metadata from it.
 */
public class CSVAnalyzer extends SourceAnalyzer {

	public static final String DEFAULT_INPUT_ENCODING = Defaults.DataParser.DEFAULT_CHARSET_DECODER;

	private final static String preferredDelimiters = ",.;:|"; // delimiter characters sorted by their priority of occurrence in CSV files

	private static final String DEFAULT_FIELD_NAME_PREFIX = "field";
	
	// name of DataRecordMetadata that is created
	private static final String NAME = "CSVMetadata";

	private String encoding;
	private String recordDelimiter;
	private Character requiredDelimiterChar;
	private Boolean headerPresent;
	private boolean quotingEnabled = true;
	private QuotingDecoder quoteDecoder = new QuotingDecoder();

	public CSVAnalyzer(String encoding, String recordDelimiter, Character fieldDelimiter, Boolean headerPresent, Character quotingChar, Boolean quotingEnabled) {
		this.encoding = encoding;
		this.recordDelimiter = recordDelimiter;
		this.requiredDelimiterChar = fieldDelimiter;
		this.headerPresent = headerPresent;
		// Rejects a quote char combined with quoting explicitly off; a null quotingEnabled keeps
		// quoting on.
		if(quotingChar != null && Boolean.FALSE.equals(quotingEnabled)) { // inconsistent setting
			throw new IllegalArgumentException("Unsupported configuration: quotingChar: " + quotingChar + ", quotingEnabled: " + quotingEnabled);
		}
		if(quotingChar != null) {
			this.quoteDecoder.setQuoteChar(quotingChar);
		}
		if(quotingEnabled != null) {
			this.quotingEnabled = quotingEnabled;
		}
	}
    
    /**
     * Reads provided CSV file and tries to extract metadata from it. 
     * @param input InputStream to CSV file
     * @return Metadata that were extracted
     */
    public CSVDetectedMetadata autodetectMetadataForNewSource(InputStream input) {
    	MetadataGuessResult resultGuess = autodetectMetadata(input);
    	return createDetectedMetadata(resultGuess);
    }
    
    /**
     * Reads input stream and tries to detect CSV file format
     * from data provided on output.
     * @param input
     * @return DataRecordMetadata with fields and parameters based on detected content of input.
     */
    public DataRecordMetadata autodetectMetadataForGraph(InputStream input) {
    	MetadataGuessResult resultGuess = autodetectMetadata(input);
    	return createEngineMetadata(resultGuess);
	}
	
    /**
     * Analyzes CSV file data.
     * @param input CSV file data
     * @return MetadataGuessResult instance with available CSV file metadata
     */
	private MetadataGuessResult autodetectMetadata(InputStream input) {
    	MetadataGuessResult resultGuess = new MetadataGuessResult();
		byte[] rawData;
		// Closes the caller's stream once the bytes are read.
		try (InputStream inputData = input) {
			rawData = WranglerMetadataUtils.readSource(inputData);
        } catch (IOException e) {
            throw new RuntimeException("I/O error occured when reading source data", e);
        }

        // The detected charset is stored in the field, so later calls on this instance reuse it
        // instead of detecting again.
        if (encoding == null) {
        	encoding = WranglerMetadataUtils.detectCharset(rawData);
        }
        resultGuess.setDetectedEncoding(encoding);
        InputStream wrapInputStream = StreamUtils.wrapInputStream(new ByteArrayInputStream(rawData), encoding);
        
        try (Reader reader = new InputStreamReader(wrapInputStream, encoding)){
        	char[] buf = WranglerMetadataUtils.readSource(reader);
        	if(recordDelimiter == null) {
	        	guessRecordDelimiter(buf, resultGuess);
        	} else {
        		resultGuess.setRecordDelimiter(recordDelimiter);
        	}
        	// Order matters: guessFieldDelimiter must finish before guessFieldTypes, which reads
        	// the field delimiter through MetadataGuessResult and would fail while it is unset.
        	// The buffer is split twice because quote starts are recognised via
        	// isPossibleDelimiterChar, which after detection accepts only the detected delimiter,
        	// so the second split can differ from the first.
        	guessFieldDelimiter(splitBufferToLines(buf, resultGuess), resultGuess);
        	guessFieldTypes(splitBufferToLines(buf, resultGuess), resultGuess);
        } catch (IOException e) {
            throw new RuntimeException("I/O error occured when reading source data", e);
        }

    	return resultGuess;
	}

	/**
	 * A header is reported when one row is skipped; the field delimiter is null when it occurred
	 * in no line, and the quote char is null when no quoting was detected or configured.
	 */
	private CSVDetectedMetadata createDetectedMetadata(MetadataGuessResult resultGuess) {
		return new CSVDetectedMetadata(
				resultGuess.getSkipSourceRows() > 0, 
				resultGuess.getRecordDelimiter(), 
				resultGuess.getFieldDelimiterCount() > 0 ? resultGuess.getFieldDelimiterChar() : null,
				resultGuess.isQuotedStrings() ? resultGuess.getQuoteChar() : null,
						resultGuess.getDetectedEncoding());
	}

	private DataRecordMetadata createEngineMetadata(MetadataGuessResult resultGuess) {
		DataRecordMetadata result = new DataRecordMetadata(NAME);
		result.setRecordDelimiter(resultGuess.getRecordDelimiter());
        result.setFieldDelimiter(resultGuess.getFieldDelimiterString());
        result.setSkipSourceRows(resultGuess.getSkipSourceRows());
        result.setEofAsDelimiter(true);
        if(resultGuess.isQuotedStrings()) {
            result.setQuotedStrings(true);
            result.setQuoteChar(resultGuess.getQuoteChar());
        }
        for(FieldTypeDescriptor desc : resultGuess.getFieldTypes()) {
        	result.addFieldFast(desc.toMetadataField());
        }
        result.normalize();
        return result;
	}
	
    private void guessFieldTypes(List<char[]> records, MetadataGuessResult resultGuess) {
    	List<String> names = new ArrayList<>();
        Map<Integer, List<FieldTypeDescriptor>> parsedFields = new HashMap<>();
        int lineNumber = -1;
        // A null headerPresent does not force a header but still allows one to be detected.
        boolean headerRequired = headerPresent == null ? false : headerPresent;
        boolean headerAvailable = headerPresent == null ? true : headerPresent;
        boolean nonStringFieldFound = false;
        boolean foundQuotes = false;
        // A quote char already held by the decoder is reported up front and keeps the first-quote
        // detection below from replacing it.
        if(quotingEnabled && quoteDecoder.getQuoteChar() != null) {
            foundQuotes = true;
    		resultGuess.setQuoteChar(quoteDecoder.getQuoteChar());
        }
    	for(char[] buf : records) {
            lineNumber++;
            List<String> values = new ArrayList<>();
        	int valuestart = 0;
        	boolean inQuotes = false;
        	for(int position = 0; position < buf.length; position++) {
                if(quotingEnabled) {
	        		if(inQuotes) {
	        			if(quoteDecoder.isEndQuote(buf[position])) {
	        	        	if (position < buf.length - 1 && buf[position] == buf[position+1]) {
	        	                // two quotes together - a form of escaped quote; skip second one
	        	        		position++;
	        	        	} else {
			        			inQuotes = false;
	        	        	}
	        			}
	        		} else if(quoteDecoder.isStartQuote(buf[position])) {
	        			// test whether quoted or local string is expected here (quoted string mustn't be in the middle of value without delimiters around)
	        			if(!foundQuotes && (position == 0 || buf[position - 1] == resultGuess.getFieldDelimiterChar())) {
	            			foundQuotes = true;
	                		resultGuess.setQuoteChar(buf[position]);
	        			}
	        			inQuotes = position == 0 || buf[position - 1] == resultGuess.getFieldDelimiterChar();
	        		}
                }
        		// With a zero delimiter count no splitting happens and each record becomes one
        		// value.
        		if(resultGuess.getFieldDelimiterCount() != 0) {
	        		// Handled before the general check below so that buf[position - 1] is never
	        		// read at index -1. A leading delimiter yields an empty first field.
	        		if(buf[position] == resultGuess.getFieldDelimiterChar() && position == 0) {
		        		values.add("");
		                valuestart = position + 1;
		                if(buf.length == 1) { // the record is a lone delimiter: two empty fields
		                	values.add("");
		                }
		    			continue;
	        		}
	        		// A backslash right before the delimiter keeps it inside the value. A trailing
	        		// delimiter adds an empty last field, so "a,b," gives three values.
	        		if (buf[position] == resultGuess.getFieldDelimiterChar() && buf[position-1] != '\\' && !inQuotes) {
	        			values.add(String.valueOf(Arrays.copyOfRange(buf, valuestart, position)));
	        			if(position + 1 == buf.length) { // on the end of record after field delimiter is empty string field
	        				values.add("");
	        				break;
	        			}
	                    valuestart = position + 1;
	        		}
        		}
        		// Emits the text after the last delimiter. An empty record never enters the loop
        		// and contributes no values.
        		if(position == buf.length - 1) {
            		if(valuestart <= position) {
            			values.add(String.valueOf(Arrays.copyOfRange(buf, valuestart, position + 1)));
            			break;
            		}
        		}
            }
        	
        	int fieldIndex = 0;
        	for (String value : values) {
        		FieldTypeDescriptor field = guessFieldTypeByValue(value);
        		
                if(headerAvailable) {
	        		if(lineNumber == 0) {
	        			if(field.getFieldType() != DataFieldType.STRING) {
		                    headerAvailable = false;
	        			} else {
	        				// Empty header cells get 1-based default names, e.g. the third column
	        				// becomes "field3".
	        				if(StringUtils.isEmpty(value)) {
	        		            names.add(DEFAULT_FIELD_NAME_PREFIX + String.valueOf(fieldIndex + 1));
	        				} else {
	        					names.add(value);
	                        }
	        				field.setHeader(true);
	        			}
	        		} else if(!nonStringFieldFound) {
	        			if(field.getFieldType() != DataFieldType.STRING) {
	        				nonStringFieldFound = true;
	        			}
	        		}
                }
                // Samples are keyed by column index; shorter rows add nothing to higher columns,
                // so the lists can differ in length.
                if(!parsedFields.containsKey(fieldIndex)) {
                	parsedFields.put(fieldIndex, new ArrayList<FieldTypeDescriptor>());
                }
                parsedFields.get(fieldIndex).add(field);
                fieldIndex++;
    		}
    	}
        // The first line counts as a header only if all its values guess as STRING and some later
        // value does not, e.g. "name,age" over "Bob,42". An all-text sample like "a,b" over "c,d"
        // gives no header unless headerPresent is TRUE; FALSE disables detection outright.
        headerAvailable = (headerAvailable && nonStringFieldFound) || headerRequired; // there is at least one non-STRING field or human head said it is header
        List<FieldTypeDescriptor> resultFields = FieldTypeGuessFactory.getFieldTypeGuess(fieldGuessType).guessFieldTypes(parsedFields, headerAvailable);
        for(int i = 0; i < resultFields.size(); i++) {
        	// Columns without a collected header name fall back to the default name, e.g. when the
        	// header line is shorter than later rows.
        	if(headerAvailable && names.size() > i) {
        		if(quotingEnabled) {
        			// Header names are quote-decoded when quoting is on, otherwise only trimmed.
        			resultFields.get(i).setName(quoteDecoder.decode(names.get(i)).toString());
        		} else {
        			resultFields.get(i).setName(names.get(i).trim());
        		}
        	} else {
        		resultFields.get(i).setName(DEFAULT_FIELD_NAME_PREFIX + (i + 1));
        	}
        }
        resultGuess.setHeaderAvailable(headerAvailable);
        resultGuess.setFieldTypes(resultFields);
	}

    @Override
    protected FieldTypeDescriptor guessFieldTypeByValue(String value) {
    	// When decoding changes the value it was quoted, and the decoded text is kept untrimmed so
    	// spaces inside quotes survive; otherwise surrounding whitespace is trimmed before type
    	// guessing.
    	if(quotingEnabled) {
	    	String decodedValue = quoteDecoder.decode(value).toString();
	    	if(decodedValue.equals(value)) {
	    		value = value.trim();
	    	} else {
	    		value = decodedValue;
	    	}
    	} else {
	    	value = value.trim();
    	}
    	return super.guessFieldTypeByValue(value);
    }

	/**
     * Try to determine field delimiter
     */
    private void guessFieldDelimiter(List<char[]> records, MetadataGuessResult resultGuess) {
        // Keys pair a character with how many times it occurs within a single line; the value
        // counts the lines showing exactly that pair, e.g. (',',3)->9 and (',',2)->1 for the
        // example below.
        Map<FieldDelimiter, Integer> possibleDelimiters = new HashMap<>();
        
        for (char[] buf : records) {
            boolean inQuotes = false;
            Map<Character, Integer> lineCharCounter = new HashMap<>();
            
            for (int position = 0; position < buf.length; position++) {
                if(quotingEnabled) {
	        		if(inQuotes) {
	        			if(quoteDecoder.isEndQuote(buf[position])) {
	        	        	if (position < buf.length - 1 && buf[position] == buf[position+1]) {
	        	                // two quotes together - a form of escaped quote; skip second one
	        	        		position++;
	        	        		continue;
	        	        	} else {
			        			inQuotes = false;
	        	        	}
	        			}
	        			continue;
	        		}
	        		if(quoteDecoder.isStartQuote(buf[position])) {
	        			
	        			// test whether quoted or local string is expected here (quoted string mustn't be in the middle of value without delimiters around)
	        			if(position == 0 || isPossibleDelimiterChar(buf[position - 1], resultGuess)) {
		        			inQuotes = true;
		        			continue;
	        			}
	        		}
                }
            	if(isPossibleDelimiterChar(buf[position], resultGuess)) {
	                if (position == 0 || buf[position - 1] != '\\') { // characters escaped by backslash are not counted
	                    if (lineCharCounter.containsKey(buf[position])) {
	                        lineCharCounter.put(buf[position], lineCharCounter.get(buf[position]) + 1);
	                    } else {
	                        lineCharCounter.put(buf[position], 1);
	                    }
	                }
	            }
            }
	        
            for (Map.Entry<Character, Integer> charOccurrence : lineCharCounter.entrySet()) {
                FieldDelimiter newKey = new FieldDelimiter(charOccurrence.getKey(), charOccurrence.getValue()); 
            	if (possibleDelimiters.containsKey(newKey)) {
                    possibleDelimiters.put(newKey, possibleDelimiters.get(newKey) + 1);
                } else {
                    possibleDelimiters.put(newKey, 1);
                }
            }
        }
    
        int maxLineOccurrenceCount = 0;
        Optional<FieldDelimiter> maxCount = possibleDelimiters.keySet().stream()
                        .max((e1, e2) -> Integer.compare(e1.getLineCount(), e2.getLineCount()));
        if (maxCount.isPresent()) {
            maxLineOccurrenceCount = maxCount.get().getLineCount();
        }
        
        // TODO finding multiple characters delimiter
        // delimiter score based on lines occurrence ratio and counts of similar delimiters
        Map<FieldDelimiter, Double> scores = new HashMap<>();
        for (Map.Entry<FieldDelimiter, Integer> candidate : possibleDelimiters.entrySet()) {
            char delimiterChar = candidate.getKey().getDelimiter();
            int similarLinesCount = candidate.getValue();
            int lineOccurrenceCount = candidate.getKey().getLineCount();
            int linesMissingFieldsCount = possibleDelimiters.entrySet().stream()
                            .filter(entry -> entry.getKey().getDelimiter() == delimiterChar && entry.getKey().getLineCount() < lineOccurrenceCount)
                            .collect(Collectors.summingInt(entry -> entry.getValue()));
            // Score example: with 10 lines, where ',' occurs 3 times in 9 lines and twice in 1
            // line, the pair (',',3) scores 9/10*100 + 3/3*10 + 1/10 = 100.1 and (',',2) scores 10
            // + 6.67 + 0 = 16.67. maxLineOccurrenceCount is at least 1 here, since this loop only
            // runs when candidates exist.
            double score = (double) similarLinesCount / records.size() * 100 +
                                    (double) lineOccurrenceCount / maxLineOccurrenceCount * 10 +
                                    (double) linesMissingFieldsCount / records.size();
          
            scores.put(candidate.getKey(), score);
        }
        
        // the highest score wins, decisions in case of a tie are made based on character vocabulary
        FieldDelimiter delimiter = new FieldDelimiter('x', 0);
        double maxScore = 0;
        for (Map.Entry<FieldDelimiter, Double> score : scores.entrySet()) {
            int priority = preferredDelimiters.indexOf(score.getKey().getDelimiter());
            int currentPriority = preferredDelimiters.indexOf(delimiter.getDelimiter());
            // On an exact score tie the character earlier in preferredDelimiters wins; characters
            // not listed there never take over on a tie.
            if (maxScore < score.getValue() || (maxScore == score.getValue() && priority > -1 && (currentPriority == -1 || priority <= currentPriority))) {
                maxScore = score.getValue();
                delimiter = score.getKey();
            }
        }
        resultGuess.setFieldDelimiter(delimiter);
	}
    
	private boolean isPossibleDelimiterChar(char c, MetadataGuessResult resultGuess) {
    	// Precedence: an explicit delimiter, then the detected one (only if it occurred at all),
    	// then any character that is neither letter nor digit and passes
    	// XmlUtils.isValidCharacter.
    	if(requiredDelimiterChar != null) { // explicitly set field delimiter has precedence
    		return c == requiredDelimiterChar;
		}
    	if(resultGuess.isFieldDelimiterDetected()) {
    		return c == resultGuess.getFieldDelimiterChar() && resultGuess.getFieldDelimiterCount() > 0;
    	}
		return !Character.isLetterOrDigit(c) && XmlUtils.isValidCharacter(c);
	}

	private void guessRecordDelimiter(char[] buf, MetadataGuessResult resultGuess) {
        int position = -1;
        int lastDelimPosition = 0;
        int linenum = 0;

        Map<String, Integer> recordDelimiters = new HashMap<>();
        Arrays.asList("\n", "\r\n", "\r").forEach(delimiter -> recordDelimiters.put(delimiter, 0));
        String delimRecordString;
        boolean inQuotes = false;
        
        // Line breaks inside quoted values are skipped, and scanning stops after
        // Defaults.CSVAnalyzer.LINES_TO_ANALYZE line breaks.
        while (++position < buf.length) {
            if(quotingEnabled) { 
        		if(inQuotes) {
        			if(quoteDecoder.isEndQuote(buf[position])) {
        	        	if (position < buf.length - 1 && buf[position] == buf[position+1]) {
        	                // two quotes together - a form of escaped quote; skip second one
        	        		position++;
        	        		continue;
        	        	} else {
		        			inQuotes = false;
        	        	}
        			}
        			continue;
        		}
        		if(quoteDecoder.isStartQuote(buf[position])) {
        			
        			// test whether quoted or local string is expected here (quoted string mustn't be in the middle of value without delimiters around)
        			if(position == 0 || isPossibleDelimiterChar(buf[position - 1], resultGuess)) {
	        			inQuotes = true;
	        			continue;
        			}
        		}
            }
            switch(buf[position]) {
                case '\n':
                    delimRecordString = "\n";
                    // Only non-empty lines count, so runs of blank lines do not outweigh the real
                    // line ending.
                    if (lastDelimPosition < position - 1) {
                        recordDelimiters.put(delimRecordString, recordDelimiters.get(delimRecordString) + 1);
                    }
                    lastDelimPosition = position;
                    linenum++;
                    break;
                case '\r':
                    int shift = 1;
                    delimRecordString = "\r";
                    if (position < buf.length - 1 && buf[position + 1] == '\n') {
                        delimRecordString = "\r\n";
                        position++;
                        shift = 2;
                    }
                    // For "\r\n" position already sits on the '\n', so a shift of 2 compares
                    // against the character before the '\r'.
                    if (lastDelimPosition < position - shift) {
                        recordDelimiters.put(delimRecordString, recordDelimiters.get(delimRecordString) + 1);
                    }
                    lastDelimPosition = position;
                    linenum++;
                    break;
            }
            if (linenum >= Defaults.CSVAnalyzer.LINES_TO_ANALYZE) {
                break;
            }
        }

        // All three candidates start at zero, so an entry is always found; on equal counts the
        // winner depends on HashMap iteration order.
        Optional<Map.Entry<String, Integer>> maxEntry = recordDelimiters.entrySet().stream()
                .max((e1, e2) -> e1.getValue().compareTo(e2.getValue()));
        if (maxEntry.isPresent()) {
        	resultGuess.setRecordDelimiter(maxEntry.get().getKey());
        } else {
        	resultGuess.setRecordDelimiter("\n");
        }
	}
    
    /**
     * Split provided data to lines.
     * Check for CSV quoted strings is performed when quoting is enabled.
     * @param buf lines buffer
     * @param resultGuess analysis result holding the record delimiter string
     * @return list of char arrays where each represents one line
     */
	private List<char[]> splitBufferToLines(char[] buf, MetadataGuessResult resultGuess) {
		List<char[]> result = new ArrayList<>();
        int position = -1;
        int linestart = 0;
        int linenum = 0;
        boolean inQuotes = false;
        
        // Record delimiters inside quoted values stay part of the record.
        while (++position < buf.length) {
            if(quotingEnabled) {
        		if(inQuotes) {
        			if(quoteDecoder.isEndQuote(buf[position])) {
        	        	if (position < buf.length - 1 && buf[position] == buf[position+1]) {
        	                // two quotes together - a form of escaped quote; skip second one
        	        		position++;
        	        		continue;
        	        	} else {
		        			inQuotes = false;
        	        	}
        			}
        			continue;
        		}
        		if(quoteDecoder.isStartQuote(buf[position])) {
        			
        			// test whether quoted or local string is expected here (quoted string mustn't be in the middle of value without delimiters around)
        			if(position == 0 || isPossibleDelimiterChar(buf[position - 1], resultGuess)) {
	        			inQuotes = true;
	        			continue;
        			}
        		}
            }
    		// repetitively test equality of each char while checking length boundary, characters at {@code position + j} 
    		// are compared to the {@code recordDelimiter} characters in the sequence (e.g. \ and n)
        	// this would work for cases when there would be multiple characters in the {@code recordDelimiter}
            boolean isRecordDelimiterFound = true;
            // When fewer characters remain than the delimiter length, the rest of the buffer
            // becomes the last record and the scan ends; this happens only with multi-character
            // delimiters.
            if (position + resultGuess.getRecordDelimiter().length() <= buf.length) {
                for (int j = 0; j < resultGuess.getRecordDelimiter().length(); j++) {
                    if (buf[position + j] != resultGuess.getRecordDelimiter().charAt(j)) {
                    	isRecordDelimiterFound = false;
                        break;
                    }
                }
            } else {
                position = buf.length;
            }
            if (isRecordDelimiterFound) {
                result.add(Arrays.copyOfRange(buf, linestart, position));
                linestart = position + resultGuess.getRecordDelimiter().length();
                // E.g. "\r\n" matched at 10 puts position at 11, so the next iteration starts at
                // 12.
                position = position + resultGuess.getRecordDelimiter().length() - 1; // setting position to end of delimiter (record delimiter could have multiple bytes, plus there is incrementation on every iteration)
                linenum++;
                if (linenum >= Defaults.CSVAnalyzer.LINES_TO_ANALYZE) {
                    break;
                }
            }
        }
        // A final record without a delimiter is kept only while under the line limit; a trailing
        // delimiter leaves linestart at buf.length, so no empty record is added.
        if (linestart < buf.length && linenum < Defaults.CSVAnalyzer.LINES_TO_ANALYZE) { // last record without a record delimiter
        	result.add(Arrays.copyOfRange(buf, linestart, buf.length));
        }
        
        return result;
	}
	
	/**
	 * Container object for field delimiter character together with the count of lines the character occurred in.
	 *
	 */
	private static class FieldDelimiter {
		private final char delimiter;
		private final int lineCount;

		public FieldDelimiter(char delimiter, int lineCount) {
			this.delimiter = delimiter;
			this.lineCount = lineCount;
		}

		public char getDelimiter() {
			return delimiter;
		}

		public int getLineCount() {
			return lineCount;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			if (this == obj) {
				return true;
			}
			FieldDelimiter other = (FieldDelimiter) obj;

			if(this.delimiter != other.delimiter) {
				return false;
			}
			if(this.lineCount != other.lineCount) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return Objects.hash(delimiter, lineCount);
		}
	}
	
	/**
	 * CSV content analysis result container
	 *
	 */
	private static class MetadataGuessResult {
		private String recordDelimiter;
		private FieldDelimiter fieldDelimiter;
		
		private List<FieldTypeDescriptor> fieldTypes;
		
		private boolean headerAvailable;
		private boolean quotedStrings = false;
		private char quoteChar;
		private String detectedEncoding;
		
		/**
		 * @return the recordDelimiter
		 */
		public String getRecordDelimiter() {
			return recordDelimiter;
		}
		
		/**
		 * @param recordDelimiter the recordDelimiter to set
		 */
		public void setRecordDelimiter(String recordDelimiter) {
			this.recordDelimiter = recordDelimiter;
		}
		
		public boolean isFieldDelimiterDetected() {
			return fieldDelimiter != null;
		}
		
		/**
		 * @return the fieldDelimiterChar
		 */
		public char getFieldDelimiterChar() {
			return fieldDelimiter.getDelimiter();
		}

		/**
		 * @return the fieldDelimiterCount
		 */
		public int getFieldDelimiterCount() {
			return fieldDelimiter.getLineCount();
		}

		/**
		 * @return fieldDelimiterCount > 0 ? String.valueOf(fieldDelimiterChar) : null
		 */
		public String getFieldDelimiterString() {
			return fieldDelimiter.lineCount > 0 ? String.valueOf(fieldDelimiter.getDelimiter()) : null;
		}

		/**
		 * @param fieldDelimiter the fieldDelimiter to set
		 */
		public void setFieldDelimiter(FieldDelimiter fieldDelimiter) {
			this.fieldDelimiter = fieldDelimiter;
		}

		/**
		 * @return the fieldTypes
		 */
		public List<FieldTypeDescriptor> getFieldTypes() {
			return fieldTypes;
		}
		
		/**
		 * @param fieldTypes the fieldTypes to set
		 */
		public void setFieldTypes(List<FieldTypeDescriptor> fieldTypes) {
			this.fieldTypes = fieldTypes;
		}
		
		/**
		 * @return number of source rows to skip
		 */
		public int getSkipSourceRows() {
			// A detected header is always exactly one row.
			return headerAvailable ? 1 : 0;
		}
		
		/**
		 * @param headerAvailable the headerAvailable to set
		 */
		public void setHeaderAvailable(boolean headerAvailable) {
			this.headerAvailable = headerAvailable;
		}
		
		public char getQuoteChar() {
			return quoteChar;
		}
		
		public boolean isQuotedStrings() {
			return quotedStrings;
		}
		
		/**
		 * Setting a quote char also marks strings as quoted; until then quoteChar holds '\0' and
		 * is ignored by both metadata builders.
		 */
		public void setQuoteChar(char quoteChar) {
			this.quotedStrings = true;
			this.quoteChar = quoteChar;
		}

		/**
		 * @return the detectedEncoding
		 */
		public String getDetectedEncoding() {
			return detectedEncoding;
		}
		
		/**
		 * @param detectedEncoding the detectedEncoding to set
		 */
		public void setDetectedEncoding(String detectedEncoding) {
			this.detectedEncoding = detectedEncoding;
		}
	}
}
