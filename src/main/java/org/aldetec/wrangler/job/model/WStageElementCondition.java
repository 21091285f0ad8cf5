package org.aldetec.wrangler.job.model;

/** Condition of a step or a step group: a boolean formula over the input columns. */
public class WStageElementCondition {

	private String formula;

	public WStageElementCondition(String formula) {
		this.formula = formula;
	}

	/**
	 * Returns the CTL expression of the condition, or null for a blank formula.
	 */
	public String toExpression() {
		// A whitespace-only formula counts as no condition; any other formula is returned
		// untrimmed.
		if (formula == null || formula.trim().isEmpty()) {
			return null;
		}
		return formula;
	}

}
