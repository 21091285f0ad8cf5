package org.aldetec.wrangler.job.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.aldetec.ctl.ASTBuilder;
import org.aldetec.ctl.ASTPrinter;
import org.aldetec.ctl.ParseException;
import org.aldetec.ctl.ProblemReporter;
import org.aldetec.ctl.SourceStringReader;
import org.aldetec.ctl.TLContext;
import org.aldetec.ctl.TransformLangParser;
import org.aldetec.ctl.TypeChecker;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult;
import org.aldetec.wrangler.job.model.format.WFormatTable;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WCSVTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.model.target.WTargetReference;

/** Static helpers of the job conversion tests: jobs on a CSV file, and looking into the converted graph. */
public final class JobTestSupport {

	/** The people.csv most job tests read. */
	public static final String PEOPLE = "name,city,age,born\n alice ,Prague,34,01.03.1990\nbob,Brno,17,20.11.2007\n";

	/** Detects the metadata of a source from its file in the context folder. */
	public static final WranglerMetadataProvider PROVIDER = (source, graph, context) -> MMetadata.fromEngineMetadata(
			source.autodetectMetadataForGraph(url(context)), graph, "Metadata_" + source.getName(), true);

	/**
	 * Only static helpers live here, so the class has no instances.
	 */
	private JobTestSupport() {
	}

	/**
	 * Writes the whole file, replacing earlier content. An IOException becomes unchecked so
	 * callers without a throws clause can use it.
	 */
	public static void write(Path file, String content) {
		try {
			Files.writeString(file, content);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads name.csv, comma separated, after a header row; null encoding lets it be detected. */
	public static WCSVSource csvSource(String name, String encoding) {
		WCSVSource source = new WCSVSource(name, name + ".csv");
		source.setEncoding(encoding);
		source.setFieldDelimiter(',');
		// Skips the header row, so with PEOPLE only the alice and bob rows are read.
		source.setSkipSourceRows(1);
		return source;
	}

	/** Writes out.csv, semicolon separated, failing the job on an error. */
	public static WCSVTarget csvTarget() {
		WCSVTarget target = new WCSVTarget("out", "out.csv", false);
		target.setFieldDelimiter(";");
		target.setErrorHandling(WTarget.ErrorHandling.FAIL_JOB);
		return target;
	}

	/** A job with one stage of the elements and an empty format table, not yet initialized; no target for null. */
	public static WJob job(WSourceReference source, WTargetReference target, WStageElement... elements) {
		WStage stage = new WStage("stage");
		stage.addElements(elements);
		WJob job = new WJob("job");
		job.addSources(source);
		if (target != null) {
			job.addTargets(target);
		}
		job.addStages(stage);
		// Every job gets its own empty format table. Callers that convert the job must still call
		// init.
		job.setFormatTable(new WFormatTable());
		return job;
	}

	public static WStepGroup group(String condition, WStep... steps) {
		WStepGroup group = new WStepGroup();
		group.setCondition(new WStageElementCondition(condition));
		group.addSteps(steps);
		return group;
	}

	/**
	 * Properties come as name, value pairs: ("inputColumnName", "name") gives
	 * {inputColumnName=name}. An odd count throws ArrayIndexOutOfBoundsException on the last name,
	 * and a repeated name keeps its last value. A null condition gives the step none.
	 */
	public static WStep step(String type, String condition, String... properties) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < properties.length; i += 2) {
			map.put(properties[i], properties[i + 1]);
		}
		return WStep.fromProperties(type, true, condition == null ? null : new WStageElementCondition(condition), map);
	}

	/** Asserts that the conversion succeeded and returns its graph. */
	public static MSubgraph graph(JobConversionResult result) {
		// The message is built only on failure and shows the exception together with its root
		// cause.
		assertTrue(result.isOk(), () -> result.getException() + " " + ExceptionUtils.getRootCause(result.getException()));
		return result.getGraph();
	}

	public static MComponent component(MSubgraph graph, String id) {
		// Searches every phase. An unknown id throws NoSuchElementException.
		return graph.getPhases().values().stream().flatMap(p -> p.getComponents().stream()).filter(c -> c.getId().equals(id)).findFirst().get();
	}

	/** Ids of the components reached through output port 0. */
	public static List<String> chainFrom(MComponent component) {
		// The start component is not listed, and the walk stops at the first component with
		// nothing on port 0. From SUBGRAPH_INPUT the list therefore ends with SUBGRAPH_OUTPUT.
		List<String> chain = new ArrayList<>();
		while (component.getOutputEdges().get(0) != null) {
			component = component.getOutputEdges().get(0).getTarget();
			chain.add(component.getId());
		}
		return chain;
	}

	/** {@link #reparse(MSubgraph, MComponent)} without a graph. */
	public static String reparse(MComponent component) {
		return reparse(null, component);
	}

	/**
	 * Parses the component's CTL (transform program or filter expression), resolves it against the metadata of its edges
	 * and type-checks it; returns the problems. With a graph, record types resolve also against the graph's metadata, and a
	 * transform printed again must equal itself, else the print is appended.
	 */
	public static String reparse(MSubgraph graph, MComponent component) {
		// The arrays are sized by edge count and filled by port number, so ports must run 0 to n-1
		// without gaps.
		DataRecordMetadata[] in = new DataRecordMetadata[component.getInputEdges().size()];
		DataRecordMetadata[] out = new DataRecordMetadata[component.getOutputEdges().size()];
		component.getInputEdges().forEach((port, edge) -> in[port] = edge.getMetadata().toEngineMetadata());
		component.getOutputEdges().forEach((port, edge) -> out[port] = edge.getMetadata().toEngineMetadata());
		ProblemReporter reporter = new ProblemReporter();
		TransformationGraph engineGraph = new TransformationGraph();
		if (graph != null) {
			graph.getMetadata().forEach(m -> engineGraph.addDataRecordMetadata(m.toEngineMetadata()));
		}
		TLContext context = new TLContext();
		// This stays empty unless the print differs, so a result of "" means no problems at all.
		String printed = "";
		try {
			String transform = component.getProperties().get("transform");
			String filter = component.getProperties().get("filterExpression");
			// A transform wins over a filter. With neither property nothing is checked and the
			// result is "".
			if (transform != null) {
				CLVFStart start = typeCheck(engineGraph, in, out, transform, reporter);
				// A program with a line starting with // is never compared with its print.
				if (graph != null && !transform.contains("\n//")) {
					printed = ASTPrinter.print(start, "\t", true);
					printed = printed.equals(transform) ? "" : printed;
				}
			} else if (filter != null) {
				TransformLangParser parser = new TransformLangParser(engineGraph, reporter, new SourceStringReader(filter), "UTF-8", context);
				CLVFStartExpression expression = parser.StartExpression();
				new ASTBuilder(engineGraph, in, out, parser.getFunctions(), reporter, context).resolveAST(expression);
				expression.jjtAccept(new TypeChecker(reporter, parser.getFunctions(), TLFunctionPluginRepository.getAllFunctions()), null);
			}
		} catch (Exception e) {
			return e.toString();
		}
		return reporter.getDiagnosticMessages().stream().map(Object::toString).collect(Collectors.joining("; ")) + printed;
	}

	/** Parses a CTL program, resolves it against the graph and the records and type-checks it; problems go to the reporter. */
	public static CLVFStart typeCheck(TransformationGraph graph, DataRecordMetadata[] in, DataRecordMetadata[] out, String code,
			ProblemReporter reporter) throws ParseException {
		// A ParseException from Start() leaves through the throws clause. Resolve and type
		// problems are only collected in the reporter.
		TransformLangParser parser = new TransformLangParser(graph, reporter, new SourceStringReader(code), "UTF-8", new TLContext());
		CLVFStart start = parser.Start();
		new ASTBuilder(graph, in, out, parser.getFunctions(), reporter, new TLContext()).resolveAST(start);
		start.jjtAccept(new TypeChecker(reporter, parser.getFunctions(), TLFunctionPluginRepository.getAllFunctions()), null);
		return start;
	}

	/**
	 * The context must be a well-formed URL, such as a folder's file: URI. Otherwise
	 * IllegalArgumentException is thrown.
	 */
	private static URL url(String context) {
		try {
			return new URL(context);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
