/*
 * Tests WJob.convertForMapping on small jobs over people.csv: each test builds and initializes a
 * job, converts it into a mapping subgraph and checks the component chain from the subgraph input,
 * the reject wiring, the metadata kept and the generated CTL. Runs of consecutive step reformats
 * must merge into one component, whose transform is parsed, type-checked and printed again by
 * JobTestSupport.reparse. StepRepository is initialized once for the class, and each test gets a
 * fresh temporary folder that holds the CSV files and also serves as the context URL for metadata
 * detection.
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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.aldetec.enums.EdgeDebugMode;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.GraphModelSerializer;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WCSVTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappingConversionTest {

	/**
	 * Ids of the components that open and close every converted chain; the merged step components
	 * sit between INITIALIZER and ROUTER.
	 */
	private static final String INITIALIZER = "STAGE__0__STEP__0__SOURCE_INTERNAL_INITIALIZER";
	private static final String ROUTER = "STAGE__999999999__STEP__999999999__TARGET_REJECT_ROUTER";
	private static final String REJECTS = "STAGE__999999999__STEP__999999999__TARGET_REJECT_TRANSFORMER";

	/**
	 * Per-test folder for people.csv and cities.csv; its URI is the context from which PROVIDER
	 * detects the source metadata.
	 */
	@TempDir
	Path tmp;

	private final WranglerMetadataProvider provider = JobTestSupport.PROVIDER;

	/**
	 * Runs once before any test, so the step repository is initialized before steps are built
	 * through WStep.fromProperties.
	 */
	@BeforeAll
	static void loadSteps() {
		StepRepository.init();
	}

	@Test
	void convertsJobIntoMappingSubgraph() throws Exception {
		// The group becomes step 5, because its LOWERCASE step follows the four steps of the job
		// below.
		WStepGroup group = group("$age > 10", step("LOWERCASE", null, "inputColumnName", "city", "targetColumn", "OVERWRITE"));
		WJob job = job(step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"),
				step("UPPERCASE", null, "inputColumnName", "city", "targetColumn", "OVERWRITE"),
				step("EXPRESSION", "$age > 18", "expression", "$age + 1", "targetColumn", "CREATE_NEW:next_age"),
				step("VALIDATE_NOT_EMPTY", null, "columnNames", "name", "errorMessage", "missing"), group);

		MSubgraph graph = convert(job);

		// The five steps collapse into one component whose id spans the first and the last step.
		String merged = "STAGE__1__STEP__1__TO__STAGE__1__STEP__5";
		// chainFrom follows output port 0 only, so the reject branch does not show up here.
		assertEquals(List.of(INITIALIZER, merged, ROUTER, "SUBGRAPH_OUTPUT"), chainFrom(graph.getSubgraphInput()));
		// Compared as sorted sets, so the order of the components in phase 0 does not matter, but
		// the component count must be exactly six.
		assertEquals(new TreeSet<>(List.of("SUBGRAPH_INPUT", "SUBGRAPH_OUTPUT", INITIALIZER, merged, ROUTER, REJECTS)),
				graph.getPhases().get(0).getComponents().stream().map(MComponent::getId).collect(Collectors.toCollection(TreeSet::new)));
		MComponent router = component(graph, ROUTER);
		// Router port 1 carries the rejected records to the reject transformer.
		assertEquals(REJECTS, router.getOutputEdges().get(1).getTarget().getId());
		MEdge rejects = component(graph, REJECTS).getOutputEdges().get(0);
		assertEquals("SUBGRAPH_OUTPUT", rejects.getTarget().getId());
		// The reject edge is found among the output's input edges by identity, so this checks that
		// the rejects enter SUBGRAPH_OUTPUT on port 1.
		assertEquals(1, rejects.getTarget().getInputEdges().entrySet().stream().filter(e -> e.getValue() == rejects).findFirst().get().getKey());
		assertTrue(rejects.getMetadata().getField("errorMessage") != null);
		// The w__errors field must not appear on the router's main output or on the initializer's
		// input.
		assertEquals(null, router.getOutputEdges().get(0).getMetadata().getField("w__errors"));
		assertEquals(null, component(graph, INITIALIZER).getInputEdges().get(0).getMetadata().getField("w__errors"));
		assertTrue(edges(graph).stream().allMatch(e -> e.getDebugMode() == EdgeDebugMode.DEFAULT));
		assertTrue(graph.getDictionary().isEmpty());

		String code = component(graph, merged).getProperties().get("transform");
		// matches returns the captured names in textual order: the entry function first, then one
		// function per step.
		assertEquals(List.of("transform", "step1Transform", "step2Transform", "step3Transform", "step4Transform", "step5Transform"),
				matches("function integer (\\w+)\\(", code));
		assertEquals(List.of("step1Transform", "step2Transform", "step3Transform", "step4Transform", "step5Transform"),
				matches("stepReturn = (\\w+)\\(", code));
		assertTrue(code.contains("function integer step3Transform(CSVMetadata_1 inRec, Step3_Calculate_formula outRec) {"), code);
		// $age becomes inRec.age, and the integer literals carry the L suffix.
		assertTrue(code.contains("evaluatedStepCondition = inRec.age > 18L;") && code.contains("evaluatedGroupCondition = inRec.age > 10L;"), code);
		assertTrue(code.contains("\t$out.0 = step5Output;\n\treturn ALL;\n}"), code);
		// An empty result means no diagnostics, and the printed AST equals the generated source.
		assertEquals("", reparse(graph, component(graph, merged)));

		File file = tmp.resolve("mapping.sgrf").toFile();
		GraphModelSerializer.persistToFile(graph, file);
		String xml = Files.readString(file.toPath());
		// The header is built from the job name, the user and the server passed to
		// convertForMapping; the id shows null because the job has no id set.
		assertTrue(xml.contains("* *Generated from*: job (id: null)\n* *Generated by*: joe\n"), xml);
		assertTrue(xml.contains("* *Generated on Server*: server 1\nThis subgraph was automatically generated."), xml);
		assertTrue(xml.contains("id=\"" + merged + "\""), xml);
	}

	@Test
	void mergesOnlyRunsOfStepReformats() throws Exception {
		// A lookup step is not a reformat, so it stays as a key converter followed by a lookup
		// component.
		MSubgraph graph = convert(job(lookup()));
		assertEquals(List.of(INITIALIZER, "STAGE__1__STEP__1__LOOKUP_VALUE_KEYS_CONVERTER", "STAGE__1__STEP__1__LOOKUP", ROUTER,
				"SUBGRAPH_OUTPUT"), chainFrom(graph.getSubgraphInput()));

		graph = convert(job(step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"), lookup(),
				step("UPPERCASE", null, "inputColumnName", "city", "targetColumn", "OVERWRITE"),
				step("LOWERCASE", null, "inputColumnName", "name", "targetColumn", "OVERWRITE")));
		// TRIM runs alone before the lookup and keeps an id with its type; only steps 3 and 4
		// after the lookup merge.
		assertEquals(List.of(INITIALIZER, "STAGE__1__STEP__1__TRIM", "STAGE__1__STEP__2__LOOKUP_VALUE_KEYS_CONVERTER",
				"STAGE__1__STEP__2__LOOKUP", "STAGE__1__STEP__3__TO__STAGE__1__STEP__4", ROUTER, "SUBGRAPH_OUTPUT"),
				chainFrom(graph.getSubgraphInput()));
		assertEquals("", reparse(graph, component(graph, "STAGE__1__STEP__3__TO__STAGE__1__STEP__4")));
	}

	@Test
	void mergedProgramResolvesAgainstTheMetadataKeptInTheGraph() throws Exception {
		WStepGroup group = group("$age > 10", step("TRIM", null, "inputColumnName", "name", "targetColumn", "CREATE_NEW:trimmed"),
				step("LPAD", null, "inputColumnName", "city", "targetColumn", "OVERWRITE", "length", "9", "paddingChar", "*"));
		// The two steps of the group plus four more steps give six steps, all merged into one
		// component.
		WJob job = job(group,
				step("EXPRESSION", "$city != \"Brno\"", "expression", "$age > 30 ? $born : null", "targetColumn", "CREATE_NEW:elder"),
				step("SPLIT", null, "inputColumnName", "name", "delimiter", "|", "columns", "2"),
				step("FILTER_BY_FORMULA", null, "expression", "$age >= 18", "filterAction", "KEEP"),
				step("REMOVE_ROWS_WITH_ERRORS", null, "errorPosition", "ANY"));

		MSubgraph graph = convert(job);

		MComponent merged = component(graph, "STAGE__1__STEP__1__TO__STAGE__1__STEP__6");
		String code = merged.getProperties().get("transform");
		// Step 2's output reuses step 1's record type Step1_Trim, while step 3 gets its own record
		// type.
		assertTrue(code.contains("\tStep1_Trim step2Output;\n") && code.contains("\tStep3_Calculate_formula step3Output;\n"), code);
		// REMOVE_ROWS_WITH_ERRORS is checked by comparing the w__errors list with the empty list.
		assertTrue(code.contains("outRec.trimmed = trim(inRec.name);") && code.contains("if (inRec.w__errors != {}) {"), code);
		assertEquals("", reparse(graph, merged));
		// The framing components must type-check too, not only the merged program.
		for (String id : List.of(INITIALIZER, ROUTER, REJECTS)) {
			assertEquals("", reparse(graph, component(graph, id)), id);
		}

		// The metadata of the intermediate records stays in the graph: seven records, sorted by
		// name.
		List<String> kept = graph.getMetadata().stream().map(MMetadata::getName).sorted().collect(Collectors.toList());
		assertEquals(List.of("CSVMetadata_1", "CSVMetadata_2", "Step1_Trim", "Step3_Calculate_formula", "Step4_Split_column",
				"Step4_Split_column_2", "Step4_Split_column_3"), kept);
		// Step1_Trim is on no edge and is kept only in the graph, which reparse adds to the engine
		// graph so the merged program can resolve it.
		assertFalse(edges(graph).stream().anyMatch(e -> e.getMetadata().getName().equals("Step1_Trim")));
	}

	/**
	 * Writes cities.csv and attaches it to a lookup keyed city=town; the null encoding lets the
	 * encoding be detected.
	 */
	private WStep lookup() throws Exception {
		Files.writeString(tmp.resolve("cities.csv"), "town,country\nBrno,CZ\n");
		WCSVSource cities = csvSource("cities", null);
		WStep lookup = step("LOOKUP", null, "lookupSourceId", "cities", "lookupKey", "city=town", "addColumns", "ALL");
		lookup.asSourceStep().addSource(cities);
		return lookup;
	}

	/**
	 * Rewrites people.csv, replaces the helper's FAIL_JOB error handling with SKIP_INVALID_RECORD,
	 * and initializes the job, since conversion runs on an initialized job.
	 */
	private WJob job(WStageElement... elements) throws Exception {
		Files.writeString(tmp.resolve("people.csv"), PEOPLE);
		WCSVTarget target = csvTarget();
		target.setErrorHandling(WTarget.ErrorHandling.SKIP_INVALID_RECORD);
		WJob job = JobTestSupport.job(csvSource("people", null), target, elements);
		job.init();
		return job;
	}

	/**
	 * Uses the temporary folder's URI as the context, with the user and server names checked in
	 * the serialized header, and fails the test unless the conversion succeeded.
	 */
	private MSubgraph convert(WJob job) {
		return graph(job.convertForMapping(provider, tmp.toUri().toString(), "joe", "server 1"));
	}

	private static List<MEdge> edges(MSubgraph graph) {
		return graph.getPhases().values().stream().flatMap(p -> p.getEdges().values().stream()).collect(Collectors.toList());
	}

	/**
	 * Collects group 1 of every match, in the order the matches occur.
	 */
	private static List<String> matches(String regex, String text) {
		List<String> found = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}
}
