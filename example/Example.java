/*
 * Builds a one-stage wrangler job over a CSV file, converts it to a graph model and saves that
 * graph beside the input. The run takes a strict order: the step repository is initialised first,
 * then the source, stage and target are built, then the job is assembled, initialised and
 * converted. Metadata comes from a provider that detects the columns of the CSV itself. A failed
 * conversion ends the run with its exception, and a successful one writes example.sgrf and prints
 * that file's path.
 */
import java.io.File;
import java.net.URL;
import java.util.Map;

import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.GraphModelSerializer;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult;
import org.aldetec.wrangler.job.model.WJob;
import org.aldetec.wrangler.job.model.WStage;
import org.aldetec.wrangler.job.model.format.WFormatTable;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WCSVTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.persistence.step.StepRepository;

/** Converts a job on the CSV file named by the first argument (columns name, city, age) and writes its graph. */
public class Example {
	public static void main(String[] args) throws Exception {
		// Made absolute so that getParentFile() has a directory even when only a bare file name is
		// given.
		File csv = new File(args[0]).getAbsoluteFile();
		// The CSV's own directory becomes the context URL, so relative file names such as
		// "output.csv" resolve next to the input file.
		URL context = csv.getParentFile().toURI().toURL();
		StepRepository.init();
		// The provider ignores its contextUrl argument and uses the captured directory URL; for
		// the source "input" the metadata is named "Metadata_input".
		WranglerMetadataProvider provider = (source, graph, contextUrl) -> MMetadata.fromEngineMetadata(
				source.autodetectMetadataForGraph(context), graph, "Metadata_" + source.getName(), true);

		WCSVSource source = new WCSVSource("input", csv.getName());
		source.setEncoding("UTF-8");
		source.setFieldDelimiter(',');
		source.setQuoteChar('"');
		source.setSkipSourceRows(1); // the first line is a header
		WStage stage = new WStage("Clean up");
		// Steps are added in this order: trim name, upper-case city, add next_age as age + 1 in a
		// new column, and keep only rows with age of at least 18.
		stage.addElements(
				WStep.fromProperties("TRIM", true, null, Map.of("inputColumnName", "name", "targetColumn", "OVERWRITE")),
				WStep.fromProperties("UPPERCASE", true, null, Map.of("inputColumnName", "city", "targetColumn", "OVERWRITE")),
				WStep.fromProperties("EXPRESSION", true, null, Map.of("expression", "$age + 1", "targetColumn", "CREATE_NEW:next_age")),
				WStep.fromProperties("FILTER_BY_FORMULA", true, null, Map.of("expression", "$age >= 18", "filterAction", "KEEP")));
		WCSVTarget target = new WCSVTarget("output", "output.csv", false);
		target.setFieldDelimiter(",");
		target.setWriteHeader(true);
		target.setErrorHandling(WTarget.ErrorHandling.SKIP_INVALID_RECORD);

		WJob job = new WJob("example");
		job.addSources(source);
		job.addStages(stage);
		job.addTargets(target);
		// An empty format table, so no column-specific formatting is supplied by the job.
		job.setFormatTable(new WFormatTable());
		// init() is called before convert().
		job.init();
		JobConversionResult result = job.convert(provider, context.toString());
		if (!result.isOk()) {
			throw result.getException();
		}
		// The graph file goes into the same directory as the CSV, whatever the working directory
		// is.
		File graphFile = new File(csv.getParentFile(), "example.sgrf");
		GraphModelSerializer.persistToFile(result.getGraph(), graphFile);
		System.out.println(graphFile);
	}
}
