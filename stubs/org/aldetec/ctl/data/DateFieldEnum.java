// Stand-in for the engine's CTL date-unit enum; the lower-cased names are the CTL date-unit words (dateAdd($d, 3, day)).
package org.aldetec.ctl.data;

public enum DateFieldEnum {
	YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISEC
}
