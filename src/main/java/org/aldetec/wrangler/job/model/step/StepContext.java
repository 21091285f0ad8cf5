/*
 * Captures what CTL generation needs about one step when it is created: its number and name, the
 * input and output metadata, the condition expressions of the step and its group, and where the
 * step sits among the enabled, non-visual steps of its group. These values are read once in the
 * constructor and exposed only through getters, so later changes to the step are not seen here.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.List;
import java.util.stream.Collectors;

import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.job.model.WStepGroup;

/** Context in which a step is executed. */
public class StepContext {

	/**
	 * Computed only against the group's enabled steps that are not visual-only, so disabled steps
	 * never count as first or last.
	 */
	public enum StepGroupPosition {
		ONLY_STEP_OF_GROUP,
		FIRST_STEP_OF_GROUP,
		INTERMEDIATE_STEP_OF_GROUP,
		LAST_STEP_OF_GROUP;
	}

	private int stepNum;
	private String stepName;
	private MMetadata inputMetadata;
	private MMetadata outputMetadata;
	/**
	 * Null when the step has no group.
	 */
	private StepGroupPosition stepGroupPosition;
	private String groupConditionExpression;
	private String stepConditionExpression;

	private StepContext(WStep step, MMetadata inputMetadata, MMetadata outputMetadata) {
		this.stepNum = step.getNumber();
		this.stepName = step.getName();
		this.inputMetadata = inputMetadata;
		this.outputMetadata = outputMetadata;
		stepConditionExpression = step.getCondition() != null ? step.getCondition().toExpression() : null;
		WStepGroup group = step.getGroup();
		if (group != null) {
			this.groupConditionExpression = group.getCondition() != null ? group.getCondition().toExpression() : null;
			List<WStep> enabledStepsInGroup = group.getSteps().stream()
					.filter(stepInGroup -> stepInGroup.isEnabled() && !stepInGroup.isVisualOnly())
					.collect(Collectors.toList());
			// Example: with enabled steps A, B and C, A is first, C is last and B is intermediate;
			// if only B is enabled, it is the only step. The one-step case is tested first so that
			// a lone step is not classed as first.
			if (enabledStepsInGroup.size() == 1) {
				stepGroupPosition = StepGroupPosition.ONLY_STEP_OF_GROUP;
			} else if (enabledStepsInGroup.get(0).equals(step)) {
				stepGroupPosition = StepGroupPosition.FIRST_STEP_OF_GROUP;
			} else if (enabledStepsInGroup.get(enabledStepsInGroup.size() - 1).equals(step)) {
				stepGroupPosition = StepGroupPosition.LAST_STEP_OF_GROUP;
			} else {
				stepGroupPosition = StepGroupPosition.INTERMEDIATE_STEP_OF_GROUP;
			}
		}
	}
	
	public static StepContext of(WStep step, MMetadata inputMetadata, MMetadata outputMetadata) {
		return new StepContext(step, inputMetadata, outputMetadata);
	}

	/** For case when input and output metadata are the same */
	public static StepContext of(WStep step, MMetadata inputOutputMetadata) {
		return of(step, inputOutputMetadata, inputOutputMetadata);
	}

	public int getStepNum() {
		return stepNum;
	}

	public String getStepName() {
		return stepName;
	}

	public MMetadata getInputMetadata() {
		return inputMetadata;
	}

	public MMetadata getOutputMetadata() {
		return outputMetadata;
	}

	public String getStepCondition() {
		return stepConditionExpression;
	}

	public String getGroupCondition() {
		return groupConditionExpression;
	}

	public StepGroupPosition getStepGroupPosition() {
		return stepGroupPosition;
	}
	
}
