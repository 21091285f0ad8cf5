/*
 * Converts small CSV jobs into subgraphs through WJob.convert and checks the results. The checks
 * cover the component chain, generated CTL text and its reparse, output metadata, step and group
 * conditions, disabled elements, and how step errors are reported. Each job writes people.csv into
 * the temp directory and converts with that directory's URI as context; init must run first.
 * Conversion failures are returned in the result rather than thrown, while checkConfig reports
 * condition errors per flattened element.
 */
package org.aldetec.wrangler.job.model;

import static org.aldetec.wrangler.job.model.JobTestSupport.PEOPLE;
import static org.aldetec.wrangler.job.model.JobTestSupport.chainFrom;
import static org.aldetec.wrangler.job.model.JobTestSupport.component;
import static org.aldetec.wrangler.job.model.JobTestSupport.csvSource;
import static org.aldetec.wrangler.job.model.JobTestSupport.csvTarget;
import static org.aldetec.wrangler.job.model.JobTestSupport.graph;
import static org.aldetec.wrangler.job.model.JobTestSupport.group;
import static org.aldetec.wrangler.job.model.JobTestSupport.reparse;
import static org.aldetec.wrangler.job.model.JobTestSupport.step;
import static org.aldetec.wrangler.job.model.JobTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.aldetec.util.ExceptionUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.ctl.RewriteException;
import org.aldetec.wrangler.ctl.exception.GroupConditionException;
import org.aldetec.wrangler.ctl.exception.StepConditionException;
import org.aldetec.wrangler.graph.model.GraphModelSerializer;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult;
import org.aldetec.wrangler.job.model.exception.StepConversionException;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobConversionTest {

	@TempDir
	Path tmp;

	private final WranglerMetadataProvider provider = JobTestSupport.PROVIDER;

	@BeforeAll
	static void loadSteps() {
		StepRepository.init();
		assertNull(StepRepository.getInitializatianException());
	}

	@Test
	void convertsJobToSubgraph() throws Exception {
		WJob job = job(
				step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"),
				step("UPPERCASE", null, "inputColumnName", "city", "targetColumn", "OVERWRITE"),
				step("EXPRESSION", null, "expression", "$age + 1", "targetColumn", "CREATE_NEW:next_age"),
				step("FILTER_BY_FORMULA", null, "expression", "$age >= 18", "filterAction", "KEEP"));
		// The date format for born must be carried into the metadata of later edges.
		job.getFormatTable().addFormattingProperty("born", WPrimitiveType.DATE, "format", "dd.MM.yyyy");
		job.init();

		JobConversionResult result = job.convert(provider, tmp.toUri().toString());

		MSubgraph graph = graph(result);
		// Steps form one chain named STAGE__1__STEP__n__TYPE in order, followed by the subgraph
		// output, the target error handler and the target with stage and step 999999999.
		assertEquals(List.of("STAGE__1__STEP__1__TRIM", "STAGE__1__STEP__2__UPPERCASE", "STAGE__1__STEP__3__EXPRESSION",
				"STAGE__1__STEP__4__FILTER_BY_FORMULA", "SUBGRAPH_OUTPUT", "STAGE__999999999__STEP__999999999__TARGET_ERROR_HANDLER",
				"STAGE__999999999__STEP__999999999__TARGET"), chainFrom(graph.getSubgraphInput()));
		MComponent formula = component(graph, "STAGE__1__STEP__3__EXPRESSION");
		assertEquals("Calculate formula__STEP_END", formula.getName());
		// The integer literal 1 is written as the long literal 1L.
		assertTrue(formula.getProperties().get("transform").contains("$out.0.next_age = $in.0.age + 1L;"));
		MMetadata formulaOutput = formula.getOutputEdges().get(0).getMetadata();
		assertEquals(MMetadataFieldType.LONG, formulaOutput.getField("next_age").getType());
		assertEquals("dd.MM.yyyy", formulaOutput.getField("born").getProperties().get("format"));
		assertTrue(component(graph, "STAGE__1__STEP__4__FILTER_BY_FORMULA").getProperties().get("transform")
				.contains("if (!expressionResult) {\n\t\t\treturn SKIP;"));
		// The first step reports its used input column label for name.
		assertEquals(Map.of("name", "name"), result.getUsedInputColumnLabels(job.getStages().get(0).getFlattenedSteps().get(0)));
		// Conversion writes a format file for the CSV target into the context directory.
		assertTrue(Files.exists(tmp.resolve("out.csv.fmt")));

		File graphFile = tmp.resolve("job.sgrf").toFile();
		GraphModelSerializer.persistToFile(graph, graphFile);
		assertTrue(Files.readString(graphFile.toPath()).contains("id=\"STAGE__1__STEP__4__FILTER_BY_FORMULA\""));
	}

	@Test
	void generatedCtlOfEveryStepParsesAgain() {
		WStepGroup group = group("$age > 10", step("TRIM", null, "inputColumnName", "name", "targetColumn", "CREATE_NEW:trimmed"),
				step("LPAD", null, "inputColumnName", "city", "targetColumn", "OVERWRITE", "length", "9", "paddingChar", "*"));
		WJob job = job(group,
				step("EXPRESSION", "$city != \"Brno\"", "expression", "$age > 30 ? $born : null", "targetColumn", "CREATE_NEW:elder"),
				step("DATE_ADD", null, "inputColumnName", "born", "targetColumn", "OVERWRITE", "amount", "2", "timeUnit", "MONTH"),
				step("VALIDATE_VALUE_RANGE", null, "inputColumnName", "name", "min", "a\"\\", "includeMin", "true",
						"includeMax", "true", "errorMessage", "out of range"),
				step("SPLIT", null, "inputColumnName", "name", "delimiter", "|", "columns", "2"),
				step("REMOVE_ROWS_WITH_ERRORS", null, "errorPosition", "ANY"));
		job.init();

		MSubgraph graph = convert(job);

		int steps = 0;
		for (MComponent component : graph.getPhases().get(0).getComponents()) {
			if ("REFORMAT".equals(component.getType()) && component.getId().startsWith("STAGE__1__")) {
				steps++;
				String errors = reparse(component);
				assertTrue(errors.isEmpty(), () -> component.getId() + ": " + errors + "\n" + component.getProperties().get("transform"));
			}
		}
		// Seven stage-1 REFORMAT components: the two grouped steps and the five top-level ones.
		assertEquals(7, steps);
		// The step's ternary expression becomes an if whose comparison uses the long literal 30L.
		assertTrue(component(graph, "STAGE__1__STEP__3__EXPRESSION").getProperties().get("transform")
				.contains("if ($in.0.age > 30L) {"));
	}

	@Test
	void appliesStepAndGroupConditions() {
		WStepGroup group = group("$age > 10", step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"),
				step("UPPERCASE", "$city == \"Brno\"", "inputColumnName", "city", "targetColumn", "OVERWRITE"));
		WJob job = job(group);
		job.init();

		MSubgraph graph = convert(job);

		String first = component(graph, "STAGE__1__STEP__1__TRIM").getProperties().get("transform");
		// The first step of a group evaluates the group condition and stores it in the
		// w__stepGroupCondition output field, then skips before trimming when it is false.
		assertTrue(first.contains("evaluatedGroupCondition = $in.0.age > 10L;"), first);
		assertTrue(first.contains("$out.0.w__stepGroupCondition = evaluatedGroupCondition;"), first);
		assertTrue(first.indexOf("if (!evaluatedGroupCondition) {") < first.indexOf("$out.0.name = trim($in.0.name);"), first);
		String last = component(graph, "STAGE__1__STEP__2__UPPERCASE").getProperties().get("transform");
		// Later steps in the group read the stored field instead of evaluating the group condition
		// again.
		assertTrue(last.contains("if (!$in.0.w__stepGroupCondition) {"), last);
		assertFalse(last.contains("evaluatedGroupCondition"), last);
		// A step condition is evaluated in its own step and checked before the step's work.
		assertTrue(last.contains("evaluatedStepCondition = $in.0.city == \"Brno\";"), last);
		assertTrue(last.indexOf("if (!evaluatedStepCondition) {") < last.indexOf("$out.0.city = upperCase($in.0.city);"), last);
	}

	@Test
	void reportsConditionsThatAreNotBoolean() {
		// The step condition is long and the group condition is string, so both are invalid.
		WStep step = step("UPPERCASE", "$age + 1", "inputColumnName", "city", "targetColumn", "OVERWRITE");
		WStepGroup group = group("$name", step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"));
		WJob job = job(step, group);
		job.init();

		// convert returns the failure in its result; the first failure reported comes from the
		// step condition.
		StepConversionException error = assertInstanceOf(StepConversionException.class, job.convert(provider, tmp.toUri().toString()).getException());
		assertTrue(ExceptionUtils.instanceOfRecursive(error, StepConditionException.class));
		assertEquals("Expression must be of type boolean, but it is of type long", ExceptionUtils.getRootCause(error).getMessage());

		List<WranglerCheckConfig.StageElement> checked = job.checkConfig(provider, tmp.toUri().toString()).getStages().get(0).getFlattenedElements();
		assertEquals("Expression must be of type boolean, but it is of type long", checked.get(0).getConditionError().errorMessage);
		// With the step condition cleared, the group at index 1 still reports a string condition,
		// while the step inside the group at index 2 has no error.
		step.setCondition(null);
		checked = job.checkConfig(provider, tmp.toUri().toString()).getStages().get(0).getFlattenedElements();
		assertEquals("Expression must be of type boolean, but it is of type string", checked.get(1).getConditionError().errorMessage);
		assertNull(((WranglerCheckConfig.Step) checked.get(2)).getError());

		// Conversion now fails on the group condition instead.
		StepConversionException groupError = (StepConversionException) job.convert(provider, tmp.toUri().toString()).getException();
		assertTrue(ExceptionUtils.instanceOfRecursive(groupError, GroupConditionException.class));
	}

	@Test
	void skipsDisabledSteps() {
		WStep trim = step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE");
		trim.setEnabled(false);
		WStepGroup group = group(null, step("LOWERCASE", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"));
		group.setEnabled(false);
		WJob job = job(trim, step("UPPERCASE", null, "inputColumnName", "city", "targetColumn", "OVERWRITE"), group,
				step("EXPRESSION", null, "expression", "length($name)", "targetColumn", "CREATE_NEW:len"));
		job.init();

		MSubgraph graph = convert(job);

		// Disabled steps and groups produce no components, and the remaining steps keep their
		// numbers, 2 and 4.
		assertEquals(List.of("STAGE__1__STEP__2__UPPERCASE", "STAGE__1__STEP__4__EXPRESSION", "SUBGRAPH_OUTPUT"),
				chainFrom(graph.getSubgraphInput()).subList(0, 3));
	}

	@Test
	void checksTheInputColumnOfTransformationSteps() {
		assertStepError(step("UPPERCASE", null, "inputColumnName", "age", "targetColumn", "OVERWRITE"),
				"Incompatible column data type [integer], allowed types are: [string]", "inputColumnName");
		assertStepError(step("ROUND", null, "inputColumnName", "city", "targetColumn", "OVERWRITE", "precision", "1"),
				"Incompatible column data type [string], allowed types are: [decimal]", "inputColumnName");
		assertStepError(step("TRIM", null, "inputColumnName", "nope", "targetColumn", "OVERWRITE"),
				"Column 'nope' doesn't exist", "inputColumnName");
		// A non-boolean filter expression fails on the expression property, with a
		// RewriteException as root cause.
		assertStepError(step("FILTER_BY_FORMULA", null, "expression", "$age + 1", "filterAction", "KEEP"),
				"Could not convert filter code", "expression");

		WJob notInitialized = job(step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"));
		// Converting without init throws instead of returning a result.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> notInitialized.convert(provider, tmp.toUri().toString()));
		assertEquals("Job is not initialized", e.getMessage());
	}

	/**
	 * Checks the message, the failing property and the step carried by the returned exception;
	 * expression failures must have a RewriteException as root cause.
	 */
	private void assertStepError(WStep step, String message, String property) {
		WJob job = job(step);
		job.init();
		StepConversionException e = assertInstanceOf(StepConversionException.class, job.convert(provider, tmp.toUri().toString()).getException());
		assertEquals(message, e.getMessage());
		assertEquals(property, e.getPropertyName());
		assertEquals(step, e.getStep());
		if ("expression".equals(property)) {
			assertInstanceOf(RewriteException.class, ExceptionUtils.getRootCause(e));
		}
	}

	private WJob job(WStageElement... elements) {
		// Writes people.csv again on every call so that each job reads the same data.
		write(tmp.resolve("people.csv"), PEOPLE);
		return JobTestSupport.job(csvSource("people", "UTF-8"), csvTarget(), elements);
	}

	private MSubgraph convert(WJob job) {
		return graph(job.convert(provider, tmp.toUri().toString()));
	}
}
