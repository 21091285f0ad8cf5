package org.aldetec.wrangler.job.model.step.property;

/**
 * This is a model of a (de)serializer for step property with 2 segments: selection [and value].
 * There are 2 possible selections - CREATE_NEW and OVERWRITE
 * - CREATE_NEW is used with a column name, which is the name of newly created column
 * - OVERWRITE is used without a column name, which should be determined from the source column name
 * 
 *
 */
public class SimpleTargetColumn extends DelimitedProperty {

	public enum Selection {
        CREATE_NEW, OVERWRITE
    }

	private Selection selection;
	
	private String targetColumnName;
	
	private SimpleTargetColumn(Selection selection, String targetColumnName) {
		this.selection = selection;
		this.targetColumnName = targetColumnName;
	}
	
	public Selection getSelection() {
		return selection;
	}
	public String getTargetColumnName() {
		return targetColumnName;
	}

	public static SimpleTargetColumn deserialize(String value) {
		
		String[] segments = parseSegments(value);
		// getEnumValue returns only CREATE_NEW or OVERWRITE, so no third branch is needed below.
		Selection selection = getEnumValue(Selection.class, segments[0]);
				
		String columnName = null;
		if (selection == Selection.CREATE_NEW) {
			// "CREATE_NEW" alone fails here. "CREATE_NEW:" is already rejected by parseSegments.
			if (segments.length < 2) {
				throw new IllegalArgumentException("Invalid value: " + value + ", selection " + selection.name() 
						+ " must contain a column name");
			}
			// The name may contain colons: "CREATE_NEW:a:b" gives "a:b".
			columnName = segments[1];
		} else if (selection == Selection.OVERWRITE) {
			// OVERWRITE with a name is rejected, so targetColumnName is null exactly for
			// OVERWRITE.
			if (segments.length > 1) {
				throw new IllegalArgumentException("Invalid value: " + value + ", selection " + selection.name() 
						+ " cannot contain column name");
			}
		}
		
		return new SimpleTargetColumn(selection, columnName);
	}

	/**
	 * Writes back the same form deserialize accepts: "CREATE_NEW:x" or "OVERWRITE".
	 */
	public static String serialize(SimpleTargetColumn targetColumn) {
		if (targetColumn.selection == Selection.CREATE_NEW) {
			return serialize(targetColumn.selection.name(), targetColumn.targetColumnName);
		} else {
			return serialize(targetColumn.selection.name());
		}
	}

}
