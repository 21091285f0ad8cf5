/*
 * Tests the preview, dry-run and configuration-check conversions of WJob on jobs built over
 * people.csv. Preview cuts the job after a given stage and step, and with a source cache provider
 * the first preview copies the source into a cache file while a later one reads it back. Dry run
 * replaces the real target output with a trash component, and checkConfig reports step, condition,
 * mapping, target and source errors. All tests share the anonymous cache provider, which maps each
 * source to a file under the per-test temporary folder, and StepRepository is initialized once
 * before any test.
 */
package org.aldetec.wrangler.job.model;

import static org.aldetec.wrangler.job.model.JobTestSupport.PEOPLE;
import static org.aldetec.wrangler.job.model.JobTestSupport.chainFrom;
import static org.aldetec.wrangler.job.model.JobTestSupport.component;
import static org.aldetec.wrangler.job.model.JobTestSupport.csvTarget;
import static org.aldetec.wrangler.job.model.JobTestSupport.graph;
import static org.aldetec.wrangler.job.model.JobTestSupport.group;
import static org.aldetec.wrangler.job.model.JobTestSupport.step;
import static org.aldetec.wrangler.job.model.JobTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.wrangler.SourceCacheProvider;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.GraphModelSerializer;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult;
import org.aldetec.wrangler.job.model.exception.TargetMapperConversionException.MappingError;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.model.source.WSource;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.step.AbstractTransformationStep;
import org.aldetec.wrangler.job.model.step.WSourceStep;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WConnectorTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.model.target.WTargetMapper;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Preview, dry run and configuration check of a job, through {@link WJob}. */
class PreviewTest {

	/**
	 * Holds the CSV inputs, the cache folder and the serialized preview; its URI is the context
	 * passed to every conversion.
	 */
	@TempDir
	Path tmp;

	private final WranglerMetadataProvider provider = JobTestSupport.PROVIDER;

	/** Keeps one cache file per source parameters hash in a folder. */
	private final SourceCacheProvider cache = new SourceCacheProvider() {
		// Returns the cache file only when it exists, so the first preview gets null and writes
		// the cache, while the next gets the file and reads it.
		@Override
		public Path getExistingCache(WSource source) {
			Path file = newCacheFileName(source);
			return Files.exists(file) ? file : null;
		}

		// The file name depends only on the source's parameters hash, so sources with equal hashes
		// share one cache file.
		@Override
		public Path newCacheFileName(WSource source) {
			return tmp.resolve("cache").resolve("source_" + source.parametersHash());
		}
	};

	@BeforeAll
	static void loadSteps() {
		StepRepository.init();
	}

	@Test
	void previewWritesTheSourceCacheFirstAndReadsItLater() throws IOException {
		// The CSV target keeps FAIL_JOB here; the preview stops at step 2 anyway.
		WJob job = threeStepJob(csvTarget());
		WSource source = (WSource) job.getSources().get(0);
		// This limit reappears as numRecords of the cache reader.
		source.setRecordLimit(50);
		Path cacheFile = cache.newCacheFileName(source);

		// Preview up to stage 1, step 2, so step 3 (EXPRESSION) is left out of the chain.
		MSubgraph first = preview(job, 1, 2, cache);

		assertEquals(List.of("STAGE__1__STEP__1__TRIM", "STAGE__1__STEP__2__UPPERCASE", "SUBGRAPH_OUTPUT"), chainFrom(first.getSubgraphInput()));
		// The subgraph input is fed by a copy whose port 0 goes on into the steps.
		MComponent copy = first.getSubgraphInput().getInputEdges().get(0).getSource();
		assertEquals("SIMPLE_COPY", copy.getType());
		// Three edges upstream of the copy, on port 0 each time, sits the flat file reader of the
		// source.
		assertEquals("FLAT_FILE_READER", copy.getInputEdges().get(0).getSource().getInputEdges().get(0).getSource()
				.getInputEdges().get(0).getSource().getType());
		// Copy port 1 feeds the cache writer, which writes under the cache name with a .${RUN_ID}
		// suffix.
		MComponent writer = copy.getOutputEdges().get(1).getTarget();
		assertEquals(List.of("CLOVER_WRITER", cacheFile + ".${RUN_ID}"), List.of(writer.getType(), writer.getProperties().get("fileURL")));
		// The post-process phase moves the run's file to the plain cache name, the name
		// getExistingCache looks for.
		MComponent move = first.getPhases().get(GraphModelUtils.POST_PROCESS_PHASE_NUMBER).getComponents().iterator().next();
		assertEquals(List.of("MOVE_FILES", cacheFile + ".${RUN_ID}", cacheFile.toString()),
				List.of(move.getType(), move.getProperties().get("sourceURL"), move.getProperties().get("targetURL")));
		// Every source-side component up to the cache writer is marked debugInput, and the move
		// alone is marked debugOutput.
		assertEquals(Set.of("STAGE__0__STEP__0__SOURCE", "STAGE__0__STEP__0__SOURCE_TYPE_CONVERTER", "STAGE__0__STEP__0__SOURCE_ROW_FILLER",
				"STAGE__0__STEP__0__SOURCE_COPY_TO_CACHE", "STAGE__0__STEP__0__SOURCE_CACHE_WRITER"), marked(first, "debugInput"));
		assertEquals(Set.of("STAGE__0__STEP__0__SOURCE_MOVE"), marked(first, "debugOutput"));

		// An empty file is enough: getExistingCache only checks that the file exists.
		Files.createDirectories(cacheFile.getParent());
		Files.writeString(cacheFile, "");
		MSubgraph second = preview(job, 1, 2, cache);

		// The reader now feeds the subgraph input directly, reads the cache file and takes the
		// record limit 50 as numRecords.
		MComponent reader = second.getSubgraphInput().getInputEdges().get(0).getSource();
		assertEquals(List.of("CLOVER_READER", cacheFile.toString(), "50"),
				List.of(reader.getType(), reader.getProperties().get("fileURL"), reader.getProperties().get("numRecords")));
		assertEquals(Set.of("STAGE__0__STEP__0__SOURCE_CACHE_READER"), marked(second, "debugInput"));
		// Reading the cache needs no move, so there is no post-process phase.
		assertNull(second.getPhases().get(GraphModelUtils.POST_PROCESS_PHASE_NUMBER));
		assertTrue(xml(second).contains("id=\"STAGE__0__STEP__0__SOURCE_CACHE_READER\""));

		// With the limit cleared, the preview builds the copy again instead of reading the
		// existing cache file.
		source.setRecordLimit(null);
		MComponent copyAgain = preview(job, 1, 2, cache).getSubgraphInput().getInputEdges().get(0).getSource();
		assertEquals("SIMPLE_COPY", copyAgain.getType());
	}

	@Test
	void previewEndsAtTheStepOrTakesTheTargetMapper() {
		WJob job = threeStepJob(csvTarget());
		// Maps target column nickname from job column name.
		job.addTargetMappers(mapper("nickname", "name"));

		// Stopping at step 1 leaves only TRIM; the step number TARGET_MAPPER_STEP_NUMBER runs all
		// three steps and adds the mapper component.
		assertEquals(List.of("STAGE__1__STEP__1__TRIM", "SUBGRAPH_OUTPUT"), chainFrom(preview(job, 1, 1, null).getSubgraphInput()));
		assertEquals(List.of("STAGE__1__STEP__1__TRIM", "STAGE__1__STEP__2__UPPERCASE", "STAGE__1__STEP__3__EXPRESSION",
				"STAGE__888888888__STEP__888888888__MAPPER_MAPPER", "SUBGRAPH_OUTPUT"), chainFrom(preview(job, 1, GraphModelUtils.TARGET_MAPPER_STEP_NUMBER, null).getSubgraphInput()));
		// Preview writes no metadata file next to the target.
		assertFalse(Files.exists(tmp.resolve("out.csv.fmt")));
	}

	@Test
	void recordLimitZeroGivesEmptyInputsWithoutCache() throws IOException {
		Files.writeString(tmp.resolve("towns.csv"), "town,zip\nPrague,11000\nBrno,60200\n");
		// The source id is "towns", which is what the lookup's lookupSourceId refers to.
		WCSVSource towns = csvSource("towns");
		towns.setRecordLimit(0);
		WSourceStep lookup = (WSourceStep) step("LOOKUP", null, "lookupSourceId", "towns", "lookupKey", "city=town", "addColumns", "ALL");
		lookup.addSource(towns);
		WJob job = job(csvTarget(), step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"), lookup);
		((WSource) job.getSources().get(0)).setRecordLimit(0);
		job.init();

		// Previewing to step 2 includes the lookup, so both sources appear in the graph.
		MSubgraph graph = preview(job, 1, 2, cache);

		MComponent generator = component(graph, "STAGE__0__STEP__0__SOURCE");
		MComponent lookupGenerator = component(graph, "STAGE__1__STEP__2__SOURCE");
		// With limit 0, each source becomes a data generator of 0 records, the lookup's generator
		// taking the step's id.
		assertEquals(List.of("DATA_GENERATOR", "0", "DATA_GENERATOR", "0"), List.of(generator.getType(), generator.getProperties().get("recordsNumber"),
				lookupGenerator.getType(), lookupGenerator.getProperties().get("recordsNumber")));
		// Only the main source is marked debugInput, and no cache folder is created even though a
		// cache provider is passed.
		assertEquals(Set.of("STAGE__0__STEP__0__SOURCE"), marked(graph, "debugInput"));
		assertFalse(Files.exists(tmp.resolve("cache")));
	}

	@Test
	void dryRunTrashesTheConnectorOutputAndWritesNoMetadataFile() {
		WConnectorTarget connector = new WConnectorTarget("crm");
		connector.setErrorHandling(WTarget.ErrorHandling.SKIP_INVALID_RECORD);
		// Dry run takes only the metadata provider and the context, with no stage, step or cache
		// provider.
		JobConversionResult result = threeStepJob(connector).convertForDryRun(provider, tmp.toUri().toString());

		MSubgraph graph = graph(result);
		MComponent router = component(graph, "STAGE__999999999__STEP__999999999__TARGET_ERROR_ROUTER");
		// Error router port 0 leads to a trash component named after the target instead of the
		// connector.
		MComponent trash = router.getOutputEdges().get(0).getTarget();
		assertEquals(List.of("TRASH", "Dry run trasher__TARGET"), List.of(trash.getType(), trash.getName()));
		// Port 1 still carries rejects through the reject transformer to the target rejects
		// component.
		MComponent rejects = router.getOutputEdges().get(1).getTarget();
		assertEquals("STAGE__999999999__STEP__999999999__TARGET_REJECT_TRANSFORMER", rejects.getId());
		assertEquals("STAGE__999999999__STEP__999999999__TARGET_REJECTS", rejects.getOutputEdges().get(0).getTarget().getId());
		// No SUBGRAPH component appears, so the connector's graph is not referenced.
		assertTrue(graph.getPhases().values().stream().flatMap(p -> p.getComponents().stream()).noneMatch(c -> c.getType().equals("SUBGRAPH")));
		assertEquals(Set.of(router.getId(), trash.getId(), rejects.getId(), "STAGE__999999999__STEP__999999999__TARGET_REJECTS"),
				marked(graph, "debugOutput"));

		// A CSV target keeps its flat file writer in a dry run, and still no .fmt file is written.
		JobConversionResult csv = threeStepJob(csvTarget()).convertForDryRun(provider, tmp.toUri().toString());
		assertEquals("FLAT_FILE_WRITER", component(csv.getGraph(), "STAGE__999999999__STEP__999999999__TARGET").getType());
		assertFalse(Files.exists(tmp.resolve("out.csv.fmt")));
	}

	@Test
	void checkConfigNamesTheFirstMistakeAndItsStepProperty() {
		WStep trim = step("TRIM", null, "inputColumnName", "nope", "targetColumn", "OVERWRITE");
		WStep upper = step("UPPERCASE", "$city ==", "inputColumnName", "city", "targetColumn", "OVERWRITE");
		// The lookup names source "gone", which the job does not have.
		WSourceStep lookup = (WSourceStep) step("LOOKUP", null, "lookupSourceId", "gone", "lookupKey", "city=town", "addColumns", "ALL");
		lookup.addSource(lookup.getSourceReferences().get(0));
		WJob job = job(csvTarget(), trim, upper, lookup);
		job.init();

		// Only the first mistake is reported; the later steps read "" until the earlier mistakes
		// are fixed.
		assertEquals(List.of("Column 'nope' doesn't exist / inputColumnName", "", ""), errors(job));
		((AbstractTransformationStep) trim).setInputColumnName("name");
		// The condition "$city ==" has 8 characters, so the input ends at column 9 where an
		// expression was expected.
		assertEquals(List.of("", "Syntax error at line 1, column 9: expected an expression but found end of input", ""), errors(job));
		upper.setCondition(new WStageElementCondition("$city == \"Brno\""));
		// With the condition fixed, the missing lookup source is reported, with lookupSourceId as
		// its property.
		assertEquals(List.of("", "", "Lookup source does not exist / lookupSourceId"), errors(job));
	}

	@Test
	void checkConfigReportsGroupTargetMappingAndSourceErrors() {
		WStepGroup group = group("$age > 1", step("DELETE_COLUMN", null, "columnName", "born"));
		WConnectorTarget connector = new WConnectorTarget("crm");
		connector.setLibraryCode("lib");
		connector.setConnectorPath("graph/crm.sgrf");
		connector.setParameters(new HashMap<>());
		connector.setErrorHandling(WTarget.ErrorHandling.IGNORE_ERRORS);
		WJob job = job(connector, group);
		job.addTargetMappers(mapper("nickname", "nobody"));
		job.init();

		WranglerCheckConfig checked = job.checkConfig(provider, tmp.toUri().toString());
		// In the flattened elements, the group's step is at index 1 and carries the error about
		// conditions.
		assertEquals("This step cannot be in a group with condition because it does not support conditions",
				((WranglerCheckConfig.Step) checked.getStages().get(0).getFlattenedElements().get(1)).getError().errorMessage);
		// While that step error stands, the mapper's error list is empty.
		assertTrue(checked.getMappingErrors().get(0).isEmpty());

		group.setCondition(null);
		// With the group condition removed, the mapper is checked and nobody is not found among
		// the preview columns.
		MappingError mapping = job.checkConfig(provider, tmp.toUri().toString()).getMappingErrors().get(0).get(0);
		assertEquals(List.of("nickname", "nobody", "Preview column does not exist"), List.of(mapping.targetField, mapping.jobField, mapping.errorMessage));

		// Without mappers, the target check reports that IGNORE_ERRORS is not allowed for a
		// connector.
		job.getTargetMappers().clear();
		assertEquals("Option 'ignore errors' is not supported for connector targets",
				job.checkConfig(provider, tmp.toUri().toString()).getTargets().get(0).getErrorMessage());

		// A reference whose id matches no source is reported with that id.
		WSourceReference missing = new WSourceReference();
		missing.setId("deleted");
		job.getSources().set(0, missing);
		WranglerCheckConfig.Source source = job.checkConfig(provider, tmp.toUri().toString()).getSources().get(0);
		assertEquals(List.of("deleted", "Source does not exist"), List.of(source.getId(), source.getErrorMessage()));
	}

	/** Per step: its condition error, or its error and the step property it concerns, or "". */
	private List<String> errors(WJob job) {
		// A condition error takes precedence; otherwise a step yields its message and property, or
		// "" when it has no error.
		return job.checkConfig(provider, tmp.toUri().toString()).getStages().get(0).getFlattenedElements().stream().map(e -> {
			if (e.getConditionError() != null) {
				return e.getConditionError().errorMessage;
			}
			WranglerCheckConfig.Step step = (WranglerCheckConfig.Step) e;
			return step.getError() == null ? "" : step.getError().errorMessage + " / " + step.getError().stepPropertyName;
		}).collect(Collectors.toList());
	}

	/**
	 * Fails the test unless the conversion succeeded; a null cache provider previews without
	 * caching.
	 */
	private MSubgraph preview(WJob job, int toStage, int toStep, SourceCacheProvider cacheProvider) {
		return graph(job.convertForPreview(provider, tmp.toUri().toString(), toStage, toStep, cacheProvider));
	}

	/**
	 * TRIM, UPPERCASE and EXPRESSION, with the job initialized so it can be converted right away.
	 */
	private WJob threeStepJob(WTarget target) {
		WJob job = job(target, step("TRIM", null, "inputColumnName", "name", "targetColumn", "OVERWRITE"),
				step("UPPERCASE", null, "inputColumnName", "city", "targetColumn", "OVERWRITE"),
				step("EXPRESSION", null, "expression", "$age + 1", "targetColumn", "CREATE_NEW:next_age"));
		job.init();
		return job;
	}

	private WJob job(WTarget target, WStageElement... elements) {
		// Rewrites people.csv on each call, so the file is present in every test's folder.
		write(tmp.resolve("people.csv"), PEOPLE);
		return JobTestSupport.job(csvSource("people"), target, elements);
	}

	private static WCSVSource csvSource(String name) {
		// A fixed encoding instead of detection, and the id set to the name so lookups can refer
		// to it.
		WCSVSource source = JobTestSupport.csvSource(name, "UTF-8");
		source.setId(name);
		return source;
	}

	private static WTargetMapper mapper(String targetColumn, String jobColumn) {
		// The target record has one string field named after the target column, filled from the
		// given job column.
		DataRecordMetadata metadata = new DataRecordMetadata("crm");
		metadata.addFieldFast(new DataFieldMetadata(targetColumn, DataFieldType.STRING, ";"));
		WTargetMapper mapper = new WTargetMapper();
		mapper.setTargetMetadata(metadata);
		WTargetMapper.WTargetColumnMappedValue value = new WTargetMapper.WTargetColumnMappedValue();
		value.setType(WTargetMapper.WTargetColumnMappedValueType.JOB_COLUMN);
		value.setValue(jobColumn);
		mapper.addMapping(targetColumn, value);
		return mapper;
	}

	/**
	 * Ids of the components whose property equals "true", across all phases.
	 */
	private static Set<String> marked(MSubgraph graph, String property) {
		return graph.getPhases().values().stream().flatMap(p -> p.getComponents().stream())
				.filter(c -> "true".equals(c.getProperties().get(property))).map(MComponent::getId).collect(Collectors.toSet());
	}

	/**
	 * Persists the graph to preview.sgrf and returns the file's text.
	 */
	private String xml(MSubgraph graph) throws IOException {
		Path file = tmp.resolve("preview.sgrf");
		GraphModelSerializer.persistToFile(graph, file.toFile());
		return Files.readString(file);
	}
}
