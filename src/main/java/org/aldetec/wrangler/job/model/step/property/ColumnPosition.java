package org.aldetec.wrangler.job.model.step.property;

import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.WStep;

/**
 * This is a model of a (de)serializer for step property with 2 segments: selection [and value].
 * There are 4 possible selections - LAST, FIRST, BEFORE (+ colum name), AFTER (+ colum name)
 *
 */
public class ColumnPosition extends DelimitedProperty {

	public enum Selection {
        LAST, FIRST, AFTER, BEFORE
    }

	private Selection selection;
	
	private String columnName;
	
	/**
	 * Only deserialize creates instances, so columnName is set exactly when the selection is AFTER
	 * or BEFORE.
	 */
	private ColumnPosition(Selection selection, String columnName) {
		this.selection = selection;
		this.columnName = columnName;
	}
	
	public Selection getSelection() {
		return selection;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public static ColumnPosition deserialize(String value) {
		String[] segments = parseSegments(value);
		Selection selection = getEnumValue(Selection.class, segments[0]);
		
		String columnName = null;
		if (selection == Selection.AFTER || selection == Selection.BEFORE) {
			// "AFTER" alone fails here. "AFTER:" is already rejected by parseSegments as an empty
			// value.
			if (segments.length < 2) {
				throw new IllegalArgumentException("Invalid value: " + value + ", selection " + selection.name() 
						+ " must contain a column name");
			}
			columnName = segments[1];
		} else {
			// FIRST and LAST reject a trailing name, so serialize reproduces the parsed string
			// exactly.
			if (segments.length > 1) {
				throw new IllegalArgumentException("Invalid value: " + value + ", selection " + selection.name() 
						+ " cannot contain column name");
			}
		}
		
		return new ColumnPosition(selection, columnName);
	}
	
	public static String serialize(ColumnPosition position) {
		if (position.selection == Selection.AFTER || position.selection == Selection.BEFORE) {
			return serialize(position.selection.name(), position.columnName);
		} else {
			return serialize(position.selection.name());
		}
	}
	
	/**
	 * Returns an index of the first non-virtual field before which the target should be inserted.
	 * 
	 * If FIRST is {@link #selection selected}, return value is 0.
	 * If LAST is {@link #selection selected}, the returned value is the number of non-virtual fields.
     * If {@link #columnName columnName} exists and BEFORE is {@link #selection selected}, the returned value is the index of the column.
     * If {@link #columnName columnName} exists and AFTER is {@link #selection selected}, the returned value is the index of the column + 1.
     * In all other cases the return value is -1 which indicates invalid {@link ColumnPosition}.
	 */
	public int getMetadataFieldIndex(MMetadata metadata) {
		if (metadata == null) {
			throw new IllegalArgumentException("Metadata cannot be null.");
		}
		
		int fieldIndex = -1;
		
		switch (selection) {

		case FIRST: fieldIndex = 0; break;
		// May throw for metadata with no fields, unlike the other selections.
		case LAST: fieldIndex = getNewLastColumnIndex(metadata); break;
		case AFTER: fieldIndex = getColumnIndex(metadata, columnName);
					if (fieldIndex >= 0) {
						// The -1 for an unknown column is kept, so callers still see an invalid
						// position instead of 0.
						fieldIndex ++;
					}
					break;
		case BEFORE: fieldIndex = getColumnIndex(metadata, columnName); break;
		// Reached only if a constant is added to Selection without a case here.
		default: throw new IllegalStateException("Unknown position selection: " + selection.name());

		}
		
		return fieldIndex;
	}
	
	private static int getColumnIndex(MMetadata metadata, String columnName) {
		int idx = 0;
		// The index counts every field in list order, including internal ones. The name must match
		// exactly, case included.
		for (MMetadataField field : metadata.getFields()) {
			if (field.getName().equals(columnName)) {
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	public static int getNewLastColumnIndex(MMetadata metadata) {
		if (metadata == null) {
			throw new IllegalArgumentException("Metadata cannot be null.");
		}
		
		int size = metadata.getFields().size();
		if (size == 0) {
			throw new IllegalArgumentException("Metadata must contain at least one field.");
		}
		
		// Internal fields are not counted: 10 fields with 2 internal ones give 8.
		return size - MMetadataField.INTERNAL_FIELDS.size();
	}
	
	public void reportUsedInputColumn(WStep step, MMetadata inputMetadata, JobModelConverter.UsageTracker usageTracker) {
		// Only BEFORE and AFTER refer to an input column. FIRST and LAST report nothing.
		if (selection == Selection.BEFORE || selection == Selection.AFTER) {
			usageTracker.reportUsedInputColumn(step, inputMetadata.getField(this.columnName));
		}
	}

}
