/*
 * Fixed set of step categories, each with a display label and an order value set explicitly, apart
 * from declaration position; fromLabel maps a label back to its constant by scanning all values.
 */
package org.aldetec.wrangler.job.persistence.step;

public enum StepDescriptorCategory {

	DATA_SET_OPERATIONS(1, "Data set operations"),
	
	TEXT_MANIPULATION(2, "Text manipulation"),
	
	FIX_ERRORS(3, "Fix errors"),
	
	DATE_MANIPULATION(4, "Date manipulation"),
	
	MATH(5, "Math"),
	
	CONVERSIONS(6, "Conversions"),
	
	DATA_QUALITY(7, "Data quality"),
	
	TEST(8, "TEST"),
	;

	private int order;
	private String label;
	
	private StepDescriptorCategory(int order, String label) {
		this.order = order;
		this.label = label;
	}
	
	public int getOrder() {
		return order;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Exact, case-sensitive match; returns null for an unknown or null label.
	 */
	public static StepDescriptorCategory fromLabel(String label) {
		for(StepDescriptorCategory c : values()) {
			if(c.getLabel().equals(label)) {
				return c;
			}
		}
		return null;
	}
	
	
}
