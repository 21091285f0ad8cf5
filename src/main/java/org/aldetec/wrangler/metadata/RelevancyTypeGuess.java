/*
 * Reduces the per-value type descriptors of each column to one column type. Columns are visited in
 * ascending index order. Each non-null value, and the header when skipHeader is set, widens the
 * running type along the superTypes chains. Its properties are counted per value type through
 * WranglerMetadataUtils. The preferred property values of the resulting type are then picked.
 * Numeric results also take the largest length seen across all counted numeric types.
 */
package org.aldetec.wrangler.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.aldetec.metadata.DataFieldType;

/**
 * Strict guess: the most specific data type all values of a column fit in, no outliers tolerated.
 */
public class RelevancyTypeGuess implements FieldTypeGuess {

	/**
	 * Each type's widening chain, itself first and STRING last; getSuperType takes the first entry
	 * of the first chain that the second chain also holds, e.g. INTEGER with DECIMAL gives DECIMAL
	 * and INTEGER with DATE gives STRING.
	 */
	private static final Map<DataFieldType, List<DataFieldType>> superTypes = new HashMap<>();

	static {
		superTypes.put(DataFieldType.INTEGER, Arrays.asList(DataFieldType.INTEGER, DataFieldType.LONG, DataFieldType.DECIMAL, DataFieldType.STRING));
		superTypes.put(DataFieldType.LONG, Arrays.asList(DataFieldType.LONG, DataFieldType.DECIMAL, DataFieldType.STRING));
		superTypes.put(DataFieldType.DECIMAL, Arrays.asList(DataFieldType.DECIMAL, DataFieldType.STRING));
		superTypes.put(DataFieldType.DATE, Arrays.asList(DataFieldType.DATE, DataFieldType.STRING));
		superTypes.put(DataFieldType.BOOLEAN, Arrays.asList(DataFieldType.BOOLEAN, DataFieldType.STRING));
		superTypes.put(DataFieldType.STRING, Arrays.asList(DataFieldType.STRING));
	}

	@Override
	public List<FieldTypeDescriptor> guessFieldTypes(Map<Integer, List<FieldTypeDescriptor>> columnDataTypes, boolean skipHeader) {
		List<FieldTypeDescriptor> result = new ArrayList<>();
		// Copying into a TreeMap orders columns by their integer index, so the i-th result belongs
		// to the i-th column whatever the order of the given map.
		for (List<FieldTypeDescriptor> column : new TreeMap<>(columnDataTypes).values()) {
			result.add(guessColumnType(column, skipHeader));
		}
		return result;
	}

	private FieldTypeDescriptor guessColumnType(List<FieldTypeDescriptor> column, boolean skipHeader) {
		DataFieldType resultType = null;
		Map<DataFieldType, Map<String, FieldPropertyValues>> propertyValuesCounter = new HashMap<>();
		for (FieldTypeDescriptor desc : column) {
			// Null values carry no type information and would otherwise push the column towards
			// STRING.
			if (desc.isNull() || (skipHeader && desc.isHeader())) {
				continue;
			}
			resultType = resultType == null ? desc.getFieldType() : getSuperType(resultType, desc.getFieldType());
			// Counters are keyed by each value's own type, not by the widened type, so INTEGER and
			// DECIMAL values of one column keep separate counters.
			WranglerMetadataUtils.fillPropertyValuesCounters(desc.getFieldType(), desc.getProperties(), propertyValuesCounter);
		}
		// A column with only nulls (or only a skipped header) becomes STRING; STRING and BOOLEAN
		// results get no format properties.
		if (resultType == null || resultType == DataFieldType.STRING || resultType == DataFieldType.BOOLEAN) {
			return new FieldTypeDescriptor(resultType == null ? DataFieldType.STRING : resultType, null);
		}
		Map<String, String> properties = WranglerMetadataUtils.getPreferredPropertyValues(propertyValuesCounter.get(resultType));
		if (resultType != DataFieldType.DATE) {
			// the integer part must hold the longest number of any numeric type counted
			int length = 0;
			// By now every counted type is numeric, since any other type would have widened the
			// result to STRING; e.g. counters with lengths 5 and 2 give length "5".
			for (Map<String, FieldPropertyValues> counters : propertyValuesCounter.values()) {
				length = Math.max(length, Integer.parseInt(counters.get("length").getValue()));
			}
			properties.put("length", String.valueOf(length));
		}
		return new FieldTypeDescriptor(resultType, properties);
	}

	private DataFieldType getSuperType(DataFieldType first, DataFieldType second) {
		List<DataFieldType> secondSuperTypes = superTypes.get(second);
		for (DataFieldType type : superTypes.get(first)) {
			if (secondSuperTypes.contains(type)) {
				return type;
			}
		}
		return DataFieldType.STRING;
	}

}
