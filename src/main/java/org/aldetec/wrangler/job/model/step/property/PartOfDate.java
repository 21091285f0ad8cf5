/*
 * Maps a date-part name such as "MONTH" to a function name such as "getMonth" through the enum's
 * stored string; serialize writes the constant name back.
 */
package org.aldetec.wrangler.job.model.step.property;

import org.aldetec.util.string.StringUtils;

public class PartOfDate {

	private enum Part {
		/**
		 * DAY_OF_MONTH maps to "getDay", so each function name comes from this table and not from
		 * the constant's name.
		 */
		YEAR("getYear"), MONTH("getMonth"), DAY_OF_MONTH("getDay"), HOUR("getHour"), MINUTE("getMinute"), SECOND("getSecond"),
		MILLISECOND("getMillisecond"), DAY_OF_WEEK("getDayOfWeek");
		
		private final String ctlFunction;

		private Part(String ctlFunction){
			this.ctlFunction = ctlFunction;
		}
	}
	
	private Part part;
	
	private PartOfDate(Part part) {
		this.part = part;
	}
	
	public String getCTLFunctionName() {
		return part.ctlFunction;
	}
	
	public static PartOfDate deserialize(String propertyValue) {
		
		if (StringUtils.isEmpty(propertyValue)) {
			throw new IllegalArgumentException("Empty part of date: " + propertyValue);
		}
		
		// The value must equal a constant name exactly; valueOf throws IllegalArgumentException
		// for others, such as lowercase "month".
		return new PartOfDate(Part.valueOf(propertyValue));
	}
	
	public static String serialize(PartOfDate property) {
		return property.part.name();
	}
	
}
