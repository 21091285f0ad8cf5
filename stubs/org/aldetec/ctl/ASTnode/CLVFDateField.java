// Stand-in for the engine's CTL date-unit literal (day, month, ...) used as an argument of dateAdd, dateDiff, addNoise.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.data.DateFieldEnum;

public class CLVFDateField extends SimpleNode {

	private final DateFieldEnum unit;

	public CLVFDateField(DateFieldEnum unit) {
		this.unit = unit;
	}

	public DateFieldEnum getUnit() {
		return unit;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
