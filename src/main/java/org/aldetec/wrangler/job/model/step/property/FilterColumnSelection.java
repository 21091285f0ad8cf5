/*
 * Parses and writes a filter's column choice: "ANY" alone, or "SELECT" followed by one column
 * name, as in "SELECT:price". deserialize checks the segment count against the selection, and
 * serialize keeps the same rules, so its output reads back.
 */
package org.aldetec.wrangler.job.model.step.property;

/**
 * This is a model of a (de)serializer for step property with 2 segments: selection [and value].
 * - selection: "ANY" or "SELECT"
 * - value, if selection is "SELECT"
 * 
 *
 */
public class FilterColumnSelection extends DelimitedProperty {

    public enum Selection {
        ANY, SELECT
    }

    private Selection selection;

    /**
     * Set only for SELECT; null for ANY.
     */
    private String columnName;

    private FilterColumnSelection(Selection selection, String columnName) {
        this.selection = selection;
        this.columnName = columnName;
    }

    public Selection getSelection() {
        return selection;
    }

    public String getColumnName() {
        return columnName;
    }

	public static FilterColumnSelection deserialize(String propertyValue) {

        String[] segments = parseSegments(propertyValue);
        Selection selection = getEnumValue(Selection.class, segments[0]);

        String columnName = null;
        // SELECT needs a name, so a bare "SELECT" fails here; "SELECT:" is already rejected by
        // parseSegments as a delimiter with no value.
        if (selection == Selection.SELECT) {
            if (segments.length < 2) {
                throw new IllegalArgumentException("Invalid value: " + propertyValue + ", selection " + selection.name() 
                        + " must contain a column name");
            }
            columnName = segments[1];
        } else {
            // ANY must stand alone, so "ANY:x" fails.
            if (segments.length > 1) {
                throw new IllegalArgumentException("Invalid value: " + propertyValue + ", selection " + selection.name() 
                        + " cannot contain column name");
            }
        }

        return new FilterColumnSelection(selection, columnName);
    }

    public static String serialize(FilterColumnSelection columnSelection) {
        if (columnSelection.selection == Selection.SELECT) {
            return serialize(columnSelection.selection.name(), columnSelection.columnName);
        } else {
            // ANY is written as its bare name without a trailing colon.
            return serialize(columnSelection.selection.name());
        }
    }

}
