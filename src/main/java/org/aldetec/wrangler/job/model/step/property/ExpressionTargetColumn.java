/*
 * Parses and writes a target-column property that always has two segments, a CREATE_NEW or
 * OVERWRITE selection and a column name, as in "OVERWRITE:col". Both selections require the name.
 */
package org.aldetec.wrangler.job.model.step.property;

/**
 * This is a model of a (de)serializer for step property with 2 segments: selection and value.
 * - selection: "CREATE_NEW" or "OVERWRITE"
 * - value
 * 
 *
 */
public class ExpressionTargetColumn extends DelimitedProperty {
	
	public enum Selection {
		CREATE_NEW, OVERWRITE
	}

	private Selection selection;
	
	private String targetColumnName;
	
	private ExpressionTargetColumn(Selection selection, String targetColumnName) {
		this.selection = selection;
		this.targetColumnName = targetColumnName;
	}
	
	public Selection getSelection() {
		return selection;
	}
	public String getTargetColumnName() {
		return targetColumnName;
	}

	public static ExpressionTargetColumn deserialize(String propertyValue) {
		
		String[] segments = parseSegments(propertyValue);
		
		// parseSegments allows a single segment, so this check rejects a bare "CREATE_NEW". Only
		// the first colon splits, so the name in "OVERWRITE:a:b" is kept whole as "a:b".
		if (segments.length != 2) {
			throw new IllegalArgumentException(
					"Invalid value: " + propertyValue + ", value must have 2 segments");
		}
		
		Selection selection = getEnumValue(Selection.class, segments[0]);
		
		return new ExpressionTargetColumn(selection, segments[1]);
	}

	public static String serialize(ExpressionTargetColumn targetColumn) {
		return serialize(targetColumn.selection.name(), targetColumn.targetColumnName);
	}

}
