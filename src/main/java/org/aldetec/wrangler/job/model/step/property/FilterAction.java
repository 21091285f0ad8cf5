package org.aldetec.wrangler.job.model.step.property;

import org.aldetec.util.string.StringUtils;

/**
 * This is a model of a (de)serializer for step property with only 1 segment - selection.
 * - selection: "KEEP" or "REMOVE"
 * 
 *
 */
public class FilterAction {
	
	public enum Action {
		KEEP, REMOVE
	}
	
	private Action action;
	
	private FilterAction(Action action) {
		this.action = action;
	}
	
	public Action getAction() {
		return action;
	}

	/**
	 * The whole value is the action. No colon splitting is done.
	 */
	public static FilterAction deserialize(String propertyValue) {
		
		Action action = getEnumValue(propertyValue);
		return new FilterAction(action);
	}

	public static String serialize(FilterAction filterAction) {
		return filterAction.action.name();
	}
	
	private static Action getEnumValue(String value) {
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("value must contain some selected option");
		}
		// valueOf is case-sensitive. "keep" or an unknown name throws IllegalArgumentException.
		return Action.valueOf(value);
	}

}
