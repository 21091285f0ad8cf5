/*
 * A visual-only stage element that groups steps and keeps each step's group and stage links in
 * step with its own.
 */
package org.aldetec.wrangler.job.model;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.wrangler.job.model.step.WStep;

public class WStepGroup extends WStageElement implements Named {
	private String name;
	private List<WStep> steps;

	public WStepGroup() {
		steps = new ArrayList<>();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public void addSteps(WStep... steps) {
		for (WStep step: steps) {
			step.setGroup(this);
			// Steps added after the group joins a stage get that stage here, and steps added
			// earlier receive it through setStage below.
			step.setStage(getStage());
			this.steps.add(step);
		}
	}

	public List<WStep> getSteps() {
		return steps;
	}

	@Override
	public boolean isVisualOnly() {
		return true;
	}

	@Override
	public void setStage(WStage stage) {
		super.setStage(stage);
		for (WStep step : steps) {
			step.setStage(stage);
		}
	}
}
