/*
 * Holds an ordered list of column and direction pairs and converts it to and from stored text and
 * to the sort-key text of an external sort. In the stored form each column is written as
 * name|direction and the columns are joined with commas, as in name|asc,age|desc. deserialize
 * splits on the comma first and then on the bar inside SortColumn.
 */
package org.aldetec.wrangler.job.model.step.property;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SortKey {

	
	public enum Direction {
		ASC ("asc"),
		DESC("desc");
	 
	    private String value;
	 
	    Direction(String value) {
	        this.value = value;
	    }
	    
	    public String getValue() {
			return value;
		}

		
		/**
		 * The match ignores case, so ASC, Asc and asc all give ASC; a null or unknown value
		 * matches no constant and ends in IllegalArgumentException.
		 */
		public static Direction fromValue(String value) {
			for (Direction d: values()) {
				if (d.value.equalsIgnoreCase(value))
					return d;
			}
			
			throw new IllegalArgumentException("Invalid sort direction: " + value);
		}
	}

	public static class SortColumn {
		private static final String VALUE_DELIMITER = "|";
		private String column;
		private Direction direction;
		
		public SortColumn(String column, Direction direction) {
			this.column = column;
			this.direction = direction;
		}

		public String getColumn() {
			return column;
		}

		public Direction getDirection() {
			return direction;
		}
		
		/**
		 * Exactly two bar-separated segments are required, so name|desc gives column name with
		 * DESC, while a column name that contains a bar yields three segments and is rejected.
		 */
		public static SortColumn deserialize(String s) {
			String[] segments = s == null ? null : s.split(Pattern.quote(VALUE_DELIMITER));
			if (segments == null || segments.length != 2) {
				throw new IllegalArgumentException("Invalid sort column: " + s + ", expected format is columnName|asc(desc)");
			}
			
			String column = segments[0];
			Direction direction = Direction.fromValue(segments[1]);
			return new SortColumn(column, direction);
		}

		public static String serialize(SortColumn sortColumn) {
			return String.join(VALUE_DELIMITER, sortColumn.getColumn(), sortColumn.getDirection().getValue()); 
		}
	}

	private List<SortColumn> sortColumns = new ArrayList<>();
	private static final String LINE_DELIMITER = ",";

	
	/**
	 * The passed list itself replaces the empty default list, so later changes to that list show
	 * through getSortColumns.
	 */
	public SortKey(List<SortColumn> sortColumns) {
		this.sortColumns = sortColumns;
	}

	
	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}

	
	/**
	 * Each comma-separated part must parse as a column; the first bad part aborts the whole key
	 * with an error that quotes the full input and wraps the cause.
	 */
	public static SortKey deserialize(String s) {
		String[] lines = s == null ? null : s.split(Pattern.quote(LINE_DELIMITER));
		if (lines == null || lines.length == 0) {
			throw new IllegalArgumentException("Sort key cannot be empty");
		}
		
		List<SortColumn> list = new ArrayList<SortKey.SortColumn>();
		for (String line: lines) {
			SortColumn sortColumn = null;
			try {
				sortColumn = SortColumn.deserialize(line);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid sort key: " + s, e);
			}
			
			list.add(sortColumn);
		}
		
		return new SortKey(list);
	}
	
	
	public static String serialize(SortKey sortKey) {
		List<String> lines = new ArrayList<>();
		for (SortColumn sortColumn: sortKey.getSortColumns()) {
			lines.add(SortColumn.serialize(sortColumn));
		}
		
		return String.join(LINE_DELIMITER, lines);
	}
	
	
	/**
	 * Directions shrink to a or d and the parts are joined with semicolons, so name ASC followed
	 * by age DESC gives name(a);age(d), and an empty list gives an empty string.
	 */
	public String asExtSortKey() {
		StringBuilder extSortKey = new StringBuilder();
		boolean first = true;
		for (SortColumn sortColumn: getSortColumns()) {
			if (!first)
				extSortKey.append(";");
			
			String direction = sortColumn.getDirection() == Direction.DESC ? "d" : "a";
			extSortKey.append(sortColumn.getColumn()).append("(").append(direction).append(")");
			first = false;
		}
		
		return extSortKey.toString();
	}
	

}
