package org.aldetec.wrangler.job.model.step.property;

import java.util.Arrays;
import java.util.List;

import org.aldetec.util.string.UnicodeBlanks;

/**
 * This is a model of a (de)serializer for step property with 1 segment: list of selected columns
 * The property has 1 segment - the list of selected columns
 * The selected columns are separated by commas (without spaces)
 * The column list must contain at least one column
 * 
 * Examples of a correct value: "col", "col1,col2", "col3,col4".
 * @see UnicodeBlanks#isBlank(String)
 * 
 *
 */
public class MultiColumnSelection {

    private static final String DELIMITER = ",";

    private List<String> columnList;

    public MultiColumnSelection(List<String> columnList) {
        this.columnList = columnList;
    }

    public List<String> getColumnList() {
        return columnList;
    }

	public static MultiColumnSelection deserialize(String propertyValue) {
		String[] columns = null;
		// Limit -1 keeps empty items, so "a,,b" and "a," reach the blank check below. An empty
		// input yields [""].
		if (propertyValue == null || (columns = propertyValue.split(DELIMITER, -1)).length == 0) {
			throw new IllegalArgumentException("Invalid value: " + propertyValue + ", must contain a column name");
		}
		for (int i = 0; i < columns.length; i++) {
			String columnName = columns[i];

			// Names are stored as given, without trimming.
			if (UnicodeBlanks.isBlank(columnName)) {
				throw new IllegalArgumentException("Invalid value: " + propertyValue + ", column name cannot be empty");
			}
		}
		// Arrays.asList gives a fixed-size list backed by the split array.
		return new MultiColumnSelection(Arrays.asList(columns));
	}

	public static String serialize(MultiColumnSelection mcs) {
	    // [a, b] gives "a,b", the form deserialize accepts.
	    String[] columns = mcs.getColumnList().toArray(String[]::new);
        return String.join(DELIMITER, columns);
	}

}
