/*
 * Checks the step catalogue that StepRepository.init loads: the number of descriptors, and that
 * the category-and-label listing covers every type, in category order with labels ascending inside
 * each category. It also checks that disabling the TEST steps removes exactly those steps and that
 * unknown types are then refused. Because the repository is static and shared by the JVM, the
 * disabling test puts the removed descriptors back through the private addDescriptor method.
 */
package org.aldetec.wrangler.job.model.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.aldetec.wrangler.job.persistence.step.StepDescriptor;
import org.aldetec.wrangler.job.persistence.step.StepDescriptorCategory;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StepCatalogueTest {

	@BeforeAll
	static void loadSteps() {
		StepRepository.init();
		assertNull(StepRepository.getInitializatianException());
	}

	@Test
	void listsAllStepsByCategoryThenLabel() {
		List<StepDescriptor> steps = StepRepository.getStepDescriptorsByCategoryAndLabel();

		// 69 descriptors in all; the test below expects 3 fewer once the TEST steps are disabled.
		assertEquals(69, steps.size());
		assertEquals(StepRepository.getStepDescriptors().keySet(), steps.stream().map(StepDescriptor::getType).collect(Collectors.toSet()));
		// Categories must appear in the order the enum declares them, compared by label.
		assertEquals(Arrays.stream(StepDescriptorCategory.values()).map(StepDescriptorCategory::getLabel).collect(Collectors.toList()),
				steps.stream().map(StepDescriptor::getCategory).distinct().collect(Collectors.toList()));
		for (int i = 1; i < steps.size(); i++) {
			StepDescriptor previous = steps.get(i - 1), step = steps.get(i);
			// Inside one category, labels must rise strictly when case is ignored, so two equal
			// labels also fail.
			assertTrue(!previous.getCategory().equals(step.getCategory()) || previous.getLabel().compareToIgnoreCase(step.getLabel()) < 0,
					previous.getLabel() + " before " + step.getLabel());
		}
		// The listing starts with these three data-set steps.
		assertEquals(List.of("ADD_COLUMN", "EXPRESSION", "DELETE_COLUMN"),
				steps.subList(0, 3).stream().map(StepDescriptor::getType).collect(Collectors.toList()));
	}

	@Test
	void disablesTestStepsAndRefusesUnknownTypes() throws Exception {
		List<StepDescriptor> testSteps = StepRepository.getStepDescriptorsByCategoryAndLabel().stream()
				.filter(d -> d.getCategory().equals("TEST")).collect(Collectors.toList());
		try {
			// This changes the shared static repository, which is why the descriptors are restored
			// in finally.
			StepRepository.disableTestSteps();

			// 69 minus the 3 TEST steps.
			assertEquals(66, StepRepository.getStepDescriptorsByCategoryAndLabel().size());
			assertEquals(66, StepRepository.getStepDescriptors().size());
			assertThrows(IllegalArgumentException.class, () -> StepRepository.getStepDescriptor("TEST-STEP-SLEEP"));
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
					() -> WStep.fromProperties("NOPE", true, null, Map.of("duration", "1")));
			assertEquals("Step descriptor 'NOPE' does not exist.", e.getMessage());
		} finally {
			// other tests in this JVM use the TEST steps
			Method add = StepRepository.class.getDeclaredMethod("addDescriptor", StepDescriptor.class);
			add.setAccessible(true);
			for (StepDescriptor step : testSteps) {
				add.invoke(null, step);
			}
		}
		// Re-adding restores the full count.
		assertEquals(69, StepRepository.getStepDescriptors().size());
	}
}
