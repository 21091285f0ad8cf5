/*
 * Wraps a DateFieldEnum unit read from a property string; deserialize upper-cases its input before
 * valueOf, serialize writes the upper-case constant name and getCTLTimeUnit the lower-case one.
 */
package org.aldetec.wrangler.job.model.step.property;

import org.aldetec.ctl.data.DateFieldEnum;
import org.aldetec.util.string.StringUtils;

public class Timeunit {
	private DateFieldEnum ctlUnit;

	private Timeunit(DateFieldEnum ctlUnit) {
		this.ctlUnit = ctlUnit;
	}
	
	public String getCTLTimeUnit() {
		return ctlUnit.name().toLowerCase();
	}

	public static Timeunit deserialize(String propertyValue) {
		if (StringUtils.isEmpty(propertyValue)) {
			throw new IllegalArgumentException("Empty timeunit value: " + propertyValue);
		}

		return new Timeunit(DateFieldEnum.valueOf(propertyValue.toUpperCase()));
	}

	public static String serialize(Timeunit property) {
		return property.ctlUnit.name();
	}


}
