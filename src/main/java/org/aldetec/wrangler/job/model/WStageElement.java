/*
 * Base for anything placed in a stage, carrying an enabled flag, an optional condition, a
 * back-reference to its stage and two numbers that stay -1 until the stage's init sets them.
 */
package org.aldetec.wrangler.job.model;

public class WStageElement extends WModelElement {
	protected boolean enabled = true;
	private WStageElementCondition condition;
	private int technicalNumber;
	private int number;
	private WStage stage;

	public WStageElement() {
		this.technicalNumber = -1;
		this.number = -1;
	}

	public void init(int number, int technicalNumber) {
		this.number = number;
		this.technicalNumber = technicalNumber;
	}

	/**
	 * Reading this before the owning stage has run init throws, since -1 is the uninitialized
	 * marker.
	 */
	public int getTechnicalNumber() {
		if (technicalNumber == -1) {
			throw new IllegalStateException("Job is not initialized");
		}
		return technicalNumber;
	}

	public int getNumber() {
		if (number == -1) {
			throw new IllegalStateException("Job is not initialized");
		}
		// Visual-only elements are numbered by init but have no step number of their own, so this
		// check comes after the initialization check.
		if (isVisualOnly()) {
			throw new IllegalStateException("Visual elements do not have a step number");
		}
		return number;
	}

	public boolean isVisualOnly() {
		return false;
	}

	public WStage getStage() {
		return stage;
	}

	public void setStage(WStage stage) {
		this.stage = stage;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public WStageElementCondition getCondition() {
		return condition;
	}

	public void setCondition(WStageElementCondition condition) {
		this.condition = condition;
	}

}
