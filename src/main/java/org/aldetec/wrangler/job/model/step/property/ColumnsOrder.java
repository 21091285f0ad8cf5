/*
 * Keeps an ordered list of column names and converts it to and from one comma-separated string
 * with no selection prefix, such as "a,b,c". serialize joins the list, and deserialize splits the
 * string back into a new LinkedList.
 */
package org.aldetec.wrangler.job.model.step.property;

import java.util.LinkedList;

import org.aldetec.util.string.StringUtils;

/**
 * This is a model of a (de)serializer for step property with list of column names, delimited by comma
 * 
 *
 */
public class ColumnsOrder {

	private static final String DELIMITER = ",";
	
	private LinkedList<String> columnsOrder;
	
	public ColumnsOrder(LinkedList<String> columnsOrder) {
		this.columnsOrder = columnsOrder;
	}

	public LinkedList<String> getColumnsOrder() {
		return columnsOrder;
	}

	public static String serialize(ColumnsOrder columnsOrder) {
		StringBuilder value = new StringBuilder();
		boolean firstValue = true;
        // The delimiter goes before every name but the first, so [a,b] gives "a,b" and an empty
        // list gives "".
        for (String columnName : columnsOrder.getColumnsOrder()) {
        	if (firstValue) {
        		firstValue = false;
        	} else {
        		value.append(DELIMITER);
        	}
        	value.append(columnName);
        }
        return value.toString();
	}

	public static ColumnsOrder deserialize(String value) {
		// String.split drops trailing empty strings, so ",," yields a zero-length array and is
		// rejected below with the same error as empty input.
		String[] segments = StringUtils.isEmpty(value) ? null : value.split(DELIMITER);
		
		if (segments == null || segments.length == 0) {
			throw new IllegalArgumentException("Step property must not be empty");
		}
		
		LinkedList<String> result = new LinkedList<String>();
		for (String segment : segments) {
			result.add(segment);
		}
		
		return new ColumnsOrder(result);
	}

}
