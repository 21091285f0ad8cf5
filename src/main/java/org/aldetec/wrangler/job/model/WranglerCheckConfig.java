/*
 * Turns a job conversion result into a report that mirrors the job's sources, stages, targets and
 * target mappers in order, attaching the errors found for each. fromJobConversionResult walks
 * these four groups in that fixed order and uses one flag to record that an error has been
 * reported. Source and target messages are always attached, but step, condition and mapping errors
 * are kept only while no earlier error exists, so at most one step or condition error appears. The
 * nested classes are plain holders filled only by that method.
 */
package org.aldetec.wrangler.job.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult.CheckConfigConditionError;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult.CheckConfigStepError;
import org.aldetec.wrangler.job.model.exception.TargetMapperConversionException.MappingError;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WTargetMapper;
import org.aldetec.wrangler.job.model.target.WTargetReference;

public class WranglerCheckConfig {
	private List<Source> sources;
	private List<Target> targets;
	private List<Stage> stages;
	/**
	 * One list per target mapper, in the job's mapper order; the list is empty when the mapper has
	 * no errors or an earlier error was found.
	 */
	private List<List<MappingError>> mappingErrors;

	public WranglerCheckConfig() {
		this.sources = new ArrayList<>();
		this.targets = new ArrayList<>();
		this.stages = new ArrayList<>();
		this.mappingErrors = new ArrayList<>();
	}

	public List<Source> getSources() {
		return sources;
	}

	public List<Target> getTargets() {
		return targets;
	}

	public List<Stage> getStages() {
		return stages;
	}

	public List<List<MappingError>> getMappingErrors() {
		return mappingErrors;
	}

	public static WranglerCheckConfig fromJobConversionResult(JobConversionResult result) {
		WranglerCheckConfig checkConfig = new WranglerCheckConfig();
		// Set by the first error of any kind, so only the earliest step or condition problem is
		// shown and mapping errors are hidden behind it.
		boolean firstErrorFound = false;
		for (WSourceReference source: result.getJob().getSources()) {
			Source currentSource = new Source();
			currentSource.id = source.getId();
			checkConfig.sources.add(currentSource);
			String error = result.getCheckConfigSourceErrorMessage(source);
			if (!StringUtils.isEmpty(error)) {
				currentSource.errorMessage = error;
				firstErrorFound = true;
			}
		}
		for (WStage stage: result.getJob().getStages()) {
			Stage currentStage = new Stage();
			checkConfig.stages.add(currentStage);
			// Iterating the flattened view gives the report one entry per flattened element in the
			// same order, a step group and then each of its steps.
			for (WStageElement stageElement: stage.getFlattenedElements()) {
				StageElement currentElement;
				if (stageElement instanceof WStep) {
					currentElement = new Step();
					WStep step = (WStep) stageElement;
					Map<String, String> usedInputColumnLabels = result.getUsedInputColumnLabels(step);
					// The map stays null when the result has nothing for this step.
					if (usedInputColumnLabels != null) {
						((Step)currentElement).inputColumnLabels = usedInputColumnLabels;
					}
					Map<String, String> usedSourceNames = result.getUsedSourceNames(step);
					if (usedSourceNames != null) {
						((Step)currentElement).sourceNames = usedSourceNames;
					}
					CheckConfigStepError error = result.getCheckConfigStepError(step);
					// Disabled steps never carry an error here, and once any error is recorded no
					// later step error is kept.
					if (!firstErrorFound && error != null && step.isEnabled()) {
						((Step)currentElement).error = error;
						firstErrorFound = true;
					}
				} else {
					currentElement = new StageElement();
				}
				// Checked for steps and other elements alike after the step's own error, so a step
				// whose own error was recorded drops its condition error.
				CheckConfigConditionError conditionError = result.getCheckConfigConditionError(stageElement);
				if (!firstErrorFound && conditionError != null && stageElement.isEnabled()) {
					currentElement.conditionError = conditionError;
					firstErrorFound = true;
				}
				currentStage.elements.add(currentElement);
			}
		}
		for (WTargetReference target: result.getJob().getTargets()) {
			Target currentTarget = new Target();
			currentTarget.id = target.getId();
			checkConfig.targets.add(currentTarget);
			String error = result.getCheckConfigTargetErrorMessage(target);
			// Target messages are attached even after an earlier error, and they still set the
			// flag that empties every mapping error list below.
			if (!StringUtils.isEmpty(error)) {
				currentTarget.errorMessage = error;
				firstErrorFound = true;
			}
		}
		for (WTargetMapper targetMapper: result.getJob().getTargetMappers()) {
			List<MappingError> mapperErrors = result.getCheckConfigMappingErrors(targetMapper);
			// Substituting an empty list instead of skipping keeps exactly one entry per mapper.
			if (firstErrorFound || mapperErrors == null) {
				mapperErrors = new ArrayList<>();
			}
			checkConfig.mappingErrors.add(mapperErrors);
		}
		return checkConfig;
	}

	/**
	 * Report entry for a step; the maps are left null when the result provided none.
	 */
	public static class Step extends StageElement {
		private Map<String, String> inputColumnLabels;
		private Map<String, String> sourceNames;
		private CheckConfigStepError error;

		public Map<String, String> getInputColumnLabels() {
			return inputColumnLabels;
		}
		public Map<String, String> getSourceNames() {
			return sourceNames;
		}
		public CheckConfigStepError getError() {
			return error;
		}
	}

	public static class Stage {
		private List<StageElement> elements;

		public Stage() {
			this.elements = new ArrayList<>();
		}

		/**
		 * Returns the element list as built, one entry per flattened job element.
		 */
		public List<StageElement> getFlattenedElements() {
			return elements;
		}
	}

	public static class StageElement {
		private CheckConfigConditionError conditionError;

		public CheckConfigConditionError getConditionError() {
			return conditionError;
		}
	}

	public static class Target {
		private String id;
		private String errorMessage;
		public String getId() {
			return id;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
	}

	public static class Source {
		private String id;
		private String errorMessage;
		public String getId() {
			return id;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
