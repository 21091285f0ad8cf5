/*
 * Converts small CSV and connector jobs into subgraphs and checks the CTL in them. Each component
 * whose transform text, or FAIL mapping, equals one of the bundled template resources is
 * type-checked against engine metadata built from that component's edges. Its parsed tree is then
 * printed, parsed again and printed again, and the two prints must be equal. The shared used set
 * gathers every template matched across all conversions, and the main test requires it to equal
 * TEMPLATES, so each template must be reached by at least one job variant. A second test checks
 * that mismatched assignments are reported with their positions.
 */
package org.aldetec.wrangler.ctl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.aldetec.ctl.ASTPrinter;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.SourceStringReader;
import org.aldetec.ctl.TLContext;
import org.aldetec.ctl.TransformLangParser;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.JobTestSupport;
import org.aldetec.wrangler.job.model.WJob;
import org.aldetec.wrangler.job.model.source.WConnectorSource;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WConnectorTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.model.target.WTarget.ErrorHandling;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every CTL template, as the job conversion places it, resolves and type-checks against its component's edges. */
class TemplatesTest {

	/**
	 * Resource names loaded next to WranglerCTLGenerator as name + ".txt". Adding a name here
	 * means some job variant in the main test must produce that template, or the final set
	 * comparison fails.
	 */
	private static final String[] TEMPLATES = { "SourceTypeConverter", "SubgraphSourceTypeConverter", "SourceRowNumFiller",
			"FileTargetFAIL", "FileTargetREJECT_router", "TargetREJECT_transformer", "ConnectorTargetFAIL_router",
			"ConnectorTargetFAIL", "ConnectorTargetREJECT_router", "ConnectorTargetREJECT_merge", "RemoveRowsWithErrors",
			"MappingInternalInitializer", "MappingRejectRouter", "MappingRejectTransformer" };

	@TempDir
	Path tmp;

	/**
	 * Shared by the connector source and by any input edge fed from a connector subgraph's SOURCE;
	 * it stays empty until the main test adds its three fields.
	 */
	private final DataRecordMetadata connectorMetadata = new DataRecordMetadata("connector");
	/**
	 * Filled by check across all conversions; as a TreeSet it makes the final comparison ignore
	 * order and repeats.
	 */
	private final Set<String> used = new TreeSet<>();

	@Test
	void everyTemplateResolvesAgainstItsComponentsMetadata() throws Exception {
		// Loads the step repository before any job is built from step properties.
		StepRepository.init();
		// The CSV source reads people.csv from the temp directory, whose URI convert passes on as
		// the context.
		Files.writeString(tmp.resolve("people.csv"), "name,age,born\nalice,34,01.03.1990\n");
		DataFieldMetadata name = new DataFieldMetadata("name", DataFieldType.STRING, null);
		name.setLabel("customer's name");
		connectorMetadata.addFieldFast(name);
		connectorMetadata.addFieldFast(new DataFieldMetadata("age", DataFieldType.INTEGER, null));
		connectorMetadata.addFieldFast(new DataFieldMetadata("score", DataFieldType.NUMBER, null));
		// Covers every error-handling mode with a file source and target, then a mapping
		// conversion, then connectors with FAIL_JOB and SKIP_INVALID_RECORD; together these must
		// reach every template.
		for (ErrorHandling handling : ErrorHandling.values()) {
			check(convert(job(false, handling), false));
		}
		check(convert(job(false, ErrorHandling.FAIL_JOB), true));
		check(convert(job(true, ErrorHandling.FAIL_JOB), false));
		check(convert(job(true, ErrorHandling.SKIP_INVALID_RECORD), false));
		assertEquals(new TreeSet<>(Set.of(TEMPLATES)), used);
	}

	@Test
	void assignmentOfAnotherTypeIsReported() throws Exception {
		DataRecordMetadata out = new DataRecordMetadata("out");
		out.addFieldFast(new DataFieldMetadata("born", DataFieldType.DATE, null));
		// Expected positions are line:column, with the tab counted as one column: [2:2] points at
		// the declaration, [3:14] at the = of the field assignment.
		String code = "function integer transform() {\n\tlong x = \"text\";\n\t$out.0.born = 5L;\n\treturn ALL;\n}";
		ProblemReporter reporter = new ProblemReporter();
		// No graph and no inputs are needed, because the code only writes the one output record.
		JobTestSupport.typeCheck(null, new DataRecordMetadata[0], new DataRecordMetadata[] { out }, code, reporter);
		assertEquals("[ERROR [2:2] Cannot assign string to long, ERROR [3:14] Cannot assign long to date]",
				reporter.getDiagnosticMessages().toString());
	}

	/**
	 * With connectors, builds a connector source and a connector target whose subgraph has a
	 * reject port; otherwise builds a CSV source and target. Both variants get the same error
	 * handling and a REMOVE_ROWS_WITH_ERRORS step on SELECT:name.
	 */
	private WJob job(boolean connectors, ErrorHandling handling) {
		WSourceReference source;
		WTarget target;
		if (connectors) {
			WConnectorSource connectorSource = new WConnectorSource("in");
			connectorSource.setDataRecordMetadata(connectorMetadata);
			connectorSource.setParameters(new HashMap<>());
			connectorSource.setLibraryCode("lib");
			connectorSource.setConnectorPath("graph/read.sgrf");
			source = connectorSource;
			WConnectorTarget connector = new WConnectorTarget("out");
			connector.setParameters(new HashMap<>());
			connector.setLibraryCode("lib");
			connector.setConnectorPath("graph/write.sgrf");
			connector.setSubgraphHasRejectPort(true);
			target = connector;
		} else {
			source = JobTestSupport.csvSource("people", null);
			target = JobTestSupport.csvTarget();
		}
		target.setErrorHandling(handling);
		WJob job = JobTestSupport.job(source, target,
				WStep.fromProperties("REMOVE_ROWS_WITH_ERRORS", true, null, Map.of("errorPosition", "SELECT:name")));
		// Must run before conversion; JobConversionTest shows convert throwing "Job is not
		// initialized" otherwise.
		job.init();
		return job;
	}

	private MSubgraph convert(WJob job, boolean mapping) throws Exception {
		WranglerMetadataProvider provider = JobTestSupport.PROVIDER;
		String context = tmp.toUri().toString();
		// Chooses convertForMapping, with its user and server arguments, or the plain convert;
		// both results are unwrapped to the subgraph by JobTestSupport.graph.
		return JobTestSupport.graph(mapping ? job.convertForMapping(provider, context, "user", "server") : job.convert(provider, context));
	}

	private void check(MSubgraph graph) throws Exception {
		TransformationGraph engineGraph = new TransformationGraph();
		// Copies the dictionary so that CTL which refers to dictionary entries resolves during
		// type-checking.
		graph.getDictionary().forEach(e -> engineGraph.getDictionary().declare(e.getName(), e.getType(), e.getContentType()));
		for (MPhase phase : graph.getPhases().values()) {
			for (MComponent component : phase.getComponents()) {
				// A FAIL component keeps its code under "mapping" and is taken as
				// ConnectorTargetFAIL without a text comparison. Other components must match a
				// template's text exactly, or they are skipped.
				boolean fail = component.getType().equals("FAIL");
				String code = component.getProperties().get(fail ? "mapping" : "transform");
				String template = fail ? "ConnectorTargetFAIL" : template(code);
				if (template == null) {
					continue;
				}
				used.add(template);
				DataRecordMetadata[] in = new DataRecordMetadata[component.getInputEdges().size()];
				// Holds at least one slot, because a FAIL component has no output edge yet its
				// mapping writes to record 0.
				DataRecordMetadata[] out = new DataRecordMetadata[Math.max(1, component.getOutputEdges().size())];
				// the engine metadata of a connector's own output keeps its integer and number fields
				component.getInputEdges().forEach((port, edge) -> in[port] = edge.getSource().getId().endsWith("SOURCE")
						&& edge.getSource().getType().equals("SUBGRAPH") ? connectorMetadata : edge.getMetadata().toEngineMetadata());
				component.getOutputEdges().forEach((port, edge) -> out[port] = edge.getMetadata().toEngineMetadata());
				if (fail) {
					// The FAIL mapping writes to a record with a single string errorMessage field.
					out[0] = new DataRecordMetadata("FailError");
					out[0].addFieldFast(new DataFieldMetadata("errorMessage", DataFieldType.STRING, null));
				}
				ProblemReporter reporter = new ProblemReporter();
				CLVFStart start = JobTestSupport.typeCheck(engineGraph, in, out, code, reporter);
				// Any diagnostic fails the test; the message shows the component id and its code.
				assertEquals("[]", reporter.getDiagnosticMessages().toString(), component.getId() + "\n" + code);
				String printed = ASTPrinter.print(start, "\t", true);
				// Reparsing the printed tree and requiring an identical print shows that printing
				// loses nothing the parser needs.
				CLVFStart again = new TransformLangParser(engineGraph, reporter, new SourceStringReader(printed), "UTF-8", new TLContext()).Start();
				assertEquals(printed, ASTPrinter.print(again, "\t", true));
			}
		}
	}

	/**
	 * Reads every resource again on each call and returns the first whose whole UTF-8 text equals
	 * code, or null when none matches.
	 */
	private static String template(String code) throws Exception {
		for (String name : TEMPLATES) {
			try (InputStream is = WranglerCTLGenerator.class.getResourceAsStream(name + ".txt")) {
				if (new String(is.readAllBytes(), StandardCharsets.UTF_8).equals(code)) {
					return name;
				}
			}
		}
		return null;
	}
}
