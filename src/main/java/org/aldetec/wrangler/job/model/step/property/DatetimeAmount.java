/*
 * Holds a whole-number amount and a date unit parsed from "amount:unit". The unit is written back
 * lowercased, and deserialize uppercases it before lookup, so the written form reads back.
 */
package org.aldetec.wrangler.job.model.step.property;

import org.aldetec.ctl.data.DateFieldEnum;

public class DatetimeAmount extends DelimitedProperty {
	
    private long amount;
	private DateFieldEnum ctlUnit;

	private DatetimeAmount(long amount, DateFieldEnum ctlUnit) {
		this.ctlUnit = ctlUnit;
		this.amount = amount;
	}
	
	public long getTimeAmount() {
	    return amount;
	}
	
	public String getCTLTimeUnit() {
		return ctlUnit.name().toLowerCase();
	}
	
	public static DatetimeAmount deserialize(String value) {
	    String[] segments = parseSegments(value);
        try {
            // A missing unit segment or a non-numeric amount is rethrown as
            // IllegalArgumentException; an unknown unit name already makes valueOf throw
            // IllegalArgumentException.
            return new DatetimeAmount(Long.parseLong(segments[0]), DateFieldEnum.valueOf(segments[1].toUpperCase()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid amount value: " + value);
        }
	}
	
	public static String serialize(DatetimeAmount property) {
	    return serialize(String.valueOf(property.getTimeAmount()), property.getCTLTimeUnit());
	}
	
}
