/*
 * Picks one data type per column from per-cell guesses by counting how often each type occurs.
 * Null cells are ignored, and so are header cells when asked. Starting from the most frequent
 * type, it folds in the next most frequent types, widening to a common supertype through a fixed
 * hierarchy, until the accumulated share reaches the threshold. For integer, long, decimal and
 * date results, the format properties come only from cells whose own type equals the result.
 */
package org.aldetec.wrangler.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.stream.MergeFunctions;

/**
 * Guesses data type that occurs at least {@link org.aldetec.data.Defaults.CSVAnalyzer#MAJORITY_TYPE_GUESS_THRESHOLD} % times.
 *
 */
public class MajorityTypeGuess implements FieldTypeGuess {

	/**
	 * The percent setting is converted to a fraction so it compares directly with the score in
	 * computeResultDataType.
	 */
	private static final float PERCENTAGE_THRESHOLD = Defaults.CSVAnalyzer.MAJORITY_TYPE_GUESS_THRESHOLD / 100.0f;
	
	/**
	 * Each type maps to the types it can widen into, nearest first. STRING maps to itself, so it
	 * ends every branch. Only these six types can be passed to getSuperType.
	 */
	private static final Map<DataFieldType, List<DataFieldType>> dataTypeHierarchy = new HashMap<>();

	static {
		dataTypeHierarchy.put(DataFieldType.DATE, Arrays.asList(DataFieldType.STRING));
		dataTypeHierarchy.put(DataFieldType.DECIMAL, Arrays.asList(DataFieldType.STRING));
		dataTypeHierarchy.put(DataFieldType.LONG, Arrays.asList(DataFieldType.DECIMAL, DataFieldType.STRING));
		dataTypeHierarchy.put(DataFieldType.INTEGER, Arrays.asList(DataFieldType.LONG, DataFieldType.DECIMAL, DataFieldType.STRING));
		dataTypeHierarchy.put(DataFieldType.BOOLEAN, Arrays.asList(DataFieldType.STRING));
		dataTypeHierarchy.put(DataFieldType.STRING, Arrays.asList(DataFieldType.STRING));
	}
	
	@Override
	public List<FieldTypeDescriptor> guessFieldTypes(Map<Integer, List<FieldTypeDescriptor>> columnDataTypes, boolean skipHeader) {
		List<FieldTypeDescriptor> result = new ArrayList<>();
		// Produces one descriptor per column, in the order the map yields its values; the keys are
		// not used.
		for (List<FieldTypeDescriptor> column: columnDataTypes.values()) {
			FieldTypeDescriptor field = guessColumnType(column, skipHeader);
			if (field.getFieldType() == null) { //infer STRING if nothing was recognized for a column
				field.setFieldType(DataFieldType.STRING);
			}
			result.add(field);
		}
		return result;
	}
	
	private FieldTypeDescriptor guessColumnType(List<FieldTypeDescriptor> column, boolean skipHeader) {
		Map<DataFieldType, Integer> dataTypeCounter = new HashMap<>();
		Map<DataFieldType, Map<String, FieldPropertyValues>> propertyValuesCounter = new HashMap<>();
		for (FieldTypeDescriptor desc: column) {
			if (desc.isNull() || (skipHeader && desc.isHeader())) {
				continue;
			}
			int count = dataTypeCounter.containsKey(desc.getFieldType()) ? dataTypeCounter.get(desc.getFieldType()) + 1 : 1;
			dataTypeCounter.put(desc.getFieldType(), count);
			if (desc.getProperties() != null) {
				WranglerMetadataUtils.fillPropertyValuesCounters(desc.getFieldType(), desc.getProperties(), propertyValuesCounter);
			}
		}
		
		// Sorting by count, highest first, into a LinkedHashMap makes iteration follow frequency.
		// Equal counts keep the HashMap's order. The merge function is never called, because the
		// keys are already unique.
		LinkedHashMap<DataFieldType, Integer> dataTypesOrdered = dataTypeCounter.entrySet().stream()
				.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, MergeFunctions::useFirstElement, LinkedHashMap::new));
		
		DataFieldType resultType = computeResultDataType(dataTypesOrdered);
		
		Map<String, String> resultProperties = null;
		if (resultType != null) {
			switch (resultType) {
				case INTEGER:
				case LONG:
				case DECIMAL:
				case DATE:
					// If 6 INTEGER cells and 4 LONG cells end up as LONG, only the formats of the
					// 4 LONG cells are used.
					Map<String, FieldPropertyValues> valueCounters = propertyValuesCounter.get(resultType);
					if (valueCounters != null) {
						resultProperties = WranglerMetadataUtils.getPreferredPropertyValues(valueCounters);
					}
					break;
				default:
					break;
			}
		}
		
		return new FieldTypeDescriptor(resultType, resultProperties);
	}
	
	private DataFieldType computeResultDataType(LinkedHashMap<DataFieldType, Integer> dataTypesOrdered) {
		float score = 0f;
		DataFieldType result = null;
		int totalCount = dataTypesOrdered.values().stream().mapToInt(Integer::intValue).sum();

		// With counts INTEGER 6, DECIMAL 3 and STRING 1, the score starts at 0.6 with INTEGER. If
		// that is below the threshold, DECIMAL adds 0.3 and the type widens to DECIMAL. If 0.9 is
		// still below, STRING adds 0.1 and the type becomes STRING. The threshold is tested only
		// before adding a further type, so a column with a single type keeps that type outright.
		for (Map.Entry<DataFieldType, Integer> typeCount: dataTypesOrdered.entrySet()) {
			if (result == null) {
				score = typeCount.getValue().floatValue() / totalCount;
				result = typeCount.getKey();
			} else {
				if (score >= PERCENTAGE_THRESHOLD) {
					break;
				} else {
					score += typeCount.getValue().floatValue() / totalCount;
					result = getSuperType(result, typeCount.getKey());
				}
			}
		}
		// A column whose cells were all null or skipped has no counts and falls back to STRING.
		return result != null ? result : DataFieldType.STRING;
	}
	
	/**
	 * Returns the most specific super data type for the passed data types,
	 * e.g. DECIMAL is more specific than STRING, but as BOOLEAN and DECIMAL belong to different branches in the hierarchy,
	 * only STRING is possible as a super type
	 * @return most specific supertype of the two passed data types.
	 */
	private DataFieldType getSuperType(DataFieldType first, DataFieldType second) {
		if (dataTypeHierarchy.get(first).contains(second)) {
			return second;
		} else if (dataTypeHierarchy.get(second).contains(first)) {
			return first;
		} else {
			// When neither type lists the other, climb one step from the first: DATE and LONG
			// become STRING and LONG, and since LONG lists STRING the result is STRING.
			return getSuperType(dataTypeHierarchy.get(first).get(0), second); //following hierarchy to the BOOLEAN / DECIMAL / LONG branch end
		}
	}

}
