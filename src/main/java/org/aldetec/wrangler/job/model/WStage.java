/*
 * Holds a named, ordered list of stage elements and numbers them once the job is built.
 * addElements links each element to this stage. The first call to getFlattenedElements caches a
 * flat view in which each step group is followed by its steps, and from then on adding elements
 * throws. init walks that view to give every element its numbers, so getNumber here and on the
 * elements fails until init has run.
 */
package org.aldetec.wrangler.job.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.aldetec.wrangler.job.model.step.WStep;

public class WStage extends WModelElement implements Named {
	private String name;

	private List<WStageElement> elements;
	/**
	 * Built lazily by getFlattenedElements; once it is non-null the stage counts as frozen against
	 * new elements.
	 */
	private List<WStageElement> flattenedElementsCache;

	private int stageNum;

	public WStage(String name) {
		elements = new ArrayList<>();
		// -1 marks a stage that init has not numbered yet.
		stageNum = -1;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public List<WStageElement> getElements() {
		return Collections.unmodifiableList(elements);
	}

	public void addElements(WStageElement... elements) {
		if (flattenedElementsCache != null) {
			throw new IllegalStateException("Illegal use of job model - cannot add elements after getFlattenedElements() has been called.");
		}
		for (WStageElement element: elements) {
			element.setStage(this);
			this.elements.add(element);
		}
	}

	public void init(int stageNum) {
		this.stageNum = stageNum;
		int elementTechnicalNumber = 1;
		int stepNumber = 1;
		// With elements [group G holding steps A and B, step C], the flat view is G, A, B, C, with
		// technical numbers 1 to 4 and step numbers 1, 1, 2, 3, because the visual-only G does not
		// advance the step counter.
		for (WStageElement stageElement : getFlattenedElements()) {
			stageElement.init(stepNumber, elementTechnicalNumber);
			elementTechnicalNumber++;
			if (!stageElement.isVisualOnly()) {
				stepNumber++;
			}
		}
	}

	public int getNumber() {
		if (stageNum == -1) {
			throw new IllegalStateException("Job is not initialized");
		}
		return stageNum;
	}

	public List<WStageElement> getFlattenedElements() {
		if (flattenedElementsCache == null) {
			List<WStageElement> flattenedElements = new ArrayList<>();
			for (WStageElement element: elements) {
				flattenedElements.add(element);
				if (element instanceof WStepGroup) {
					flattenedElements.addAll(((WStepGroup)element).getSteps());
				}
			}
			flattenedElementsCache = flattenedElements;
		}
		return flattenedElementsCache;
	}

	public List<WStep> getFlattenedSteps() {
		return getFlattenedElements().stream()
				.filter(e -> e instanceof WStep)
				.map(e -> (WStep)e)
				.collect(Collectors.toList());
	}
}
