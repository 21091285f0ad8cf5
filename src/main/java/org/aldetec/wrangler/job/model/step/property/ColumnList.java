/*
 * Converts a column selection to and from a colon-delimited string: "ALL" alone, or "SELECT"
 * followed by comma-joined column names, such as "SELECT:a,b". Parsing goes through the inherited
 * segment splitter and enum lookup, and writing goes through the inherited joiner, so column names
 * must not contain commas.
 */
package org.aldetec.wrangler.job.model.step.property;

import java.util.Arrays;
import java.util.List;

/**
 * This is a model of a (de)serializer for step property with 2 segments: selection [and value].
 * - selection: "ALL" or "SELECT"
 * - value, if selection is "SELECT"
 * 
 *
 */
public class ColumnList extends DelimitedProperty {
	
	private static final String DELIMITER = ",";
	
	public enum Selection {
        ALL, SELECT
    }
	
	private Selection selection;
	
	private List<String> columnList;
	
	public ColumnList(Selection selection, List<String> columnList) {
		this.selection = selection;
		this.columnList = columnList;
	}
	
	public List<String> getColumnList() {
		return columnList;
	}
	
	public boolean addAllColumns() {
        return selection == Selection.ALL;
    }
	
	public static String serialize(ColumnList columnList) {
		if (columnList.selection == Selection.ALL) {
			return serialize(columnList.selection.name());
		} else {
			// Puts the delimiter before every name except the first, so ["a","b"] gives "a,b".
			StringBuilder value = new StringBuilder();
			boolean firstValue = true;
            for (String columnName : columnList.getColumnList()) {
            	if (firstValue) {
            		firstValue = false;
            	} else {
            		value.append(DELIMITER);
            	}
            	value.append(columnName);
            }

			return serialize(columnList.selection.name(), value.toString());
		}
	}

	public static ColumnList deserialize(String value) {
		
		String[] segments = parseSegments(value);
		Selection selection = getEnumValue(Selection.class, segments[0]);
		
		ColumnList columnList = null;
		if (selection == Selection.SELECT) {
			// The text after the first colon is split on commas, so "SELECT:a,b" yields [a, b];
			// Arrays.asList returns a fixed-size list.
			columnList = new ColumnList(Selection.SELECT, Arrays.asList(segments[1].split(DELIMITER)));
		} else if (selection == Selection.ALL) {
			// ALL carries no list, so getColumnList returns null for it.
			columnList = new ColumnList(Selection.ALL, null);
		}
		
		return columnList;
	}

}
