/*
 * Pairs a Selection flag with its text and converts the pair to and from the delimited form that
 * DelimitedProperty parses and joins.
 */
package org.aldetec.wrangler.job.model.step.property;

/**
 * Deserialized property value holding either a plain value or a formula.
 */
public class ValueOrFormula extends DelimitedProperty {

	public enum Selection {
		FORMULA,
		VALUE
	}
	
	private Selection selection;
	private String valueOrFomula;
	
	public ValueOrFormula(Selection selection, String valueOrFomula) {
		this.selection = selection;
		this.valueOrFomula = valueOrFomula;
	}
	
	public Selection getSelection() {
		return selection;
	}
	
	public String getValueOrFomula() {
		return valueOrFomula;
	}
	

	/**
	 * Exactly two segments are required: the first must name FORMULA or VALUE and the second is
	 * kept as the text; serialize writes them in the same order.
	 */
	public static ValueOrFormula deserialize(String propertyValue) {
		String[] segments = parseSegments(propertyValue);

		if (segments.length != 2) {
			throw new IllegalArgumentException("Invalid value: " + propertyValue + ", value must have 2 segments");
		}
		
		Selection selection = DelimitedProperty.getEnumValue(Selection.class, segments[0]);
		return new ValueOrFormula(selection, segments[1]);
	}
	
	public static String serialize(ValueOrFormula property) {
		return DelimitedProperty.serialize(property.selection.name(), property.valueOrFomula);
	}


}
