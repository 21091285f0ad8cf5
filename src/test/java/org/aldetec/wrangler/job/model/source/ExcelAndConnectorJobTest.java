/*
 * Converts small wrangler jobs that read an Excel sheet or a connector subgraph, or that write to
 * an Excel file or a connector, into graph models. It then checks the resulting components,
 * properties, field types and edges, or the exact error message for a bad configuration. Each job
 * is built by the helpers at the bottom, which call init before returning, and is converted with
 * the per-test temporary directory URI as the base URL. writeFiles recreates people.csv and
 * people.xls in that directory before every test, so the relative file names in sources and
 * targets resolve there. Tests that add to the static LibraryUtils required-field sets clear them
 * in finally blocks, because that state is shared by the whole JVM.
 */
package org.aldetec.wrangler.job.model.source;

import static org.aldetec.wrangler.job.model.JobTestSupport.component;
import static org.aldetec.wrangler.job.model.JobTestSupport.csvSource;
import static org.aldetec.wrangler.job.model.JobTestSupport.csvTarget;
import static org.aldetec.wrangler.job.model.JobTestSupport.graph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.aldetec.library.LibraryUtils;
import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.Pair;
import org.aldetec.util.SubgraphUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.JobTestSupport;
import org.aldetec.wrangler.job.model.WJob;
import org.aldetec.wrangler.job.model.exception.SourceConversionException;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;
import org.aldetec.wrangler.job.model.step.WSourceStep;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WConnectorTarget;
import org.aldetec.wrangler.job.model.target.WExcelTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.model.target.WTarget.ErrorHandling;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs reading from and writing to Excel workbooks and data connectors. */
class ExcelAndConnectorJobTest {

	/**
	 * Id of the target component in every job here. edges() keeps only edges touching ids that
	 * start with it and shortens it to "T", and transform() and the tests append suffixes such as
	 * _ERROR_HANDLER or _REJECTS to reach the helper components built around it.
	 */
	private static final String T = "STAGE__999999999__STEP__999999999__TARGET";

	/**
	 * A new directory for each test. Its URI is the base of every conversion, so files written
	 * during conversion, such as out.xls.fmt, also land here.
	 */
	@TempDir
	Path tmp;

	/**
	 * The same provider is passed to every convert and convertForDryRun call in this class.
	 */
	private final WranglerMetadataProvider provider = JobTestSupport.PROVIDER;

	@BeforeAll
	static void loadSteps() {
		// Step descriptors must be loaded before any step is created by its type name, such as
		// LOOKUP or TRIM.
		StepRepository.init();
	}

	/** people.csv, and people.xls: an unrelated first sheet, "Data" with a header at B3 and dates in built-in format 14, "Groups" at A1. */
	@BeforeEach
	void writeFiles() throws Exception {
		// Three columns and two data rows. This is the source of every job built with job(target).
		Files.writeString(tmp.resolve("people.csv"), "name,age,born\nalice,34,1990-03-01\nbob,17,2007-11-20\n");
		// The workbook and the stream are closed by try-with-resources, so the file is complete
		// before any test opens it.
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(tmp.resolve("people.xls"))) {
			// An unrelated first sheet, so a source that reads "Data" has to pick the sheet by
			// name and not by position.
			row(workbook.createSheet("Intro"), 0, 0, "see the next sheet");
			HSSFSheet data = workbook.createSheet("Data");
			// Row index 2 and column index 1 put the header at B3, and the two data rows follow at
			// indexes 3 and 4 in columns B to D.
			row(data, 2, 1, "name", "age", "born");
			// row() stores the third value as a plain number; only the style set below on column D
			// marks these two cells as dates.
			row(data, 3, 1, "alice", 34, 32874);
			row(data, 4, 1, "bob", 17, 38874);
			HSSFCellStyle date = workbook.createCellStyle();
			// The style is applied only to the two born cells, so the header text in D3 keeps the
			// default style.
			date.setDataFormat((short) 14);
			data.getRow(3).getCell(3).setCellStyle(date);
			data.getRow(4).getCell(3).setCellStyle(date);
			HSSFSheet groups = workbook.createSheet("Groups");
			// This header sits at A1 (row 0, column 0), unlike the "Data" sheet.
			row(groups, 0, 0, "name", "group");
			row(groups, 1, 0, "alice", "A");
			workbook.write(out);
		}
	}

	@Test
	void readsExcelSheetFromFirstCellAlsoForLookup() throws Exception {
		// First cell B3 with a header present means the data is read from the rows below B3,
		// across columns B to D.
		WExcelSource source = excel("people", "Data", "B3");
		// Sheet names are loaded from people.xls under the directory URL and come back in workbook
		// order, the unrelated sheet included.
		source.loadSheetNames(tmp.toUri().toURL());
		assertEquals(List.of("Intro", "Data", "Groups"), source.getSheetNames());
		// The id must equal the step's lookupSourceId, "groups", so that the LOOKUP step can
		// resolve this source.
		WExcelSource lookupSource = excel("groups", "Groups", "A1");
		lookupSource.setId("groups");
		// The join is on name=name, and only the group column is added to the main rows.
		WStep lookup = step("LOOKUP", "lookupSourceId", "groups", "lookupKey", "name=name", "addColumns", "SELECT:group");
		((WSourceStep) lookup).addSource(lookupSource);

		// One job with the Excel source, a CSV target and the lookup step; the lookup source
		// travels inside the step.
		MSubgraph graph = convert(job(source, csvTarget(), lookup));

		// The main source is built at stage 0, step 0, and the lookup's own reader at stage 1,
		// step 1, next to the LOOKUP component.
		MComponent reader = component(graph, "STAGE__0__STEP__0__SOURCE");
		assertEquals("SPREADSHEET_READER", reader.getType());
		assertEquals("Data", reader.getProperties().get("sheet"));
		assertEquals("STREAM", reader.getProperties().get("attitude"));
		String mapping = reader.getProperties().get("mapping");
		// The mapping must cover B3 to D3 and nothing in column E, must skip one header row, and
		// must contain both VERTICAL and ORDER.
		assertTrue(mapping.contains("skip=\"1\"") && mapping.contains("begin=\"B3\"") && mapping.contains("begin=\"D3\"")
				&& !mapping.contains("E3") && mapping.contains("VERTICAL") && mapping.contains("ORDER"), mapping);
		// The reader emits every column as a string; the separate _TYPE_CONVERTER component turns
		// age into long and born into date.
		assertEquals("[name:string, age:string, born:string]", fields(reader.getOutputEdges().get(0).getMetadata()));
		assertEquals("[name:string, age:long, born:date]", fields(component(graph, "STAGE__0__STEP__0__SOURCE_TYPE_CONVERTER")
				.getOutputEdges().get(0).getMetadata()));
		// The lookup sheet is named explicitly, the same way as the main sheet.
		MComponent lookupReader = component(graph, "STAGE__1__STEP__1__SOURCE");
		assertEquals("Groups", lookupReader.getProperties().get("sheet"));
		// With a header at A1, the lookup reader's mapping is expected to contain begin="B1".
		assertTrue(lookupReader.getProperties().get("mapping").contains("begin=\"B1\""));
		// The lookup output is the typed main columns with the single selected group column
		// appended at the end.
		assertEquals("[name:string, age:long, born:date, group:string]",
				fields(component(graph, "STAGE__1__STEP__1__LOOKUP").getOutputEdges().get(0).getMetadata()));
	}

	@Test
	void readsConnectorSource() {
		// A decimal with length 32 and scale 10 passes source validation. For targets,
		// validatesConnectorTargetMetadata shows that 12 and 2 are refused while 32 and 10 pass.
		DataFieldMetadata amount = new DataFieldMetadata("amount", DataFieldType.DECIMAL, null);
		amount.setProperty("length", "32");
		amount.setProperty("scale", "10");
		WConnectorSource source = connector(field("id", DataFieldType.LONG), field("name", DataFieldType.STRING), amount);
		// The limit of 5 reaches the subgraph's inputMapping as NUM_OF_PREVIEW_RECORDS = "5".
		source.setRecordLimit(5);

		MComponent subgraph = component(convert(job(source, csvTarget(), trim())), "STAGE__0__STEP__0__SOURCE");

		// A connector source is converted into a SUBGRAPH component, not into a reader component.
		assertEquals("SUBGRAPH", subgraph.getType());
		assertEquals("sandbox://CRM/connectors/Read.sgrf", subgraph.getProperties().get("jobURL"));
		// The TABLE parameter is stored under its custom subgraph attribute name, not under the
		// plain key.
		assertEquals("customers", subgraph.getProperties().get(SubgraphUtils.getCustomSubgraphAttribute("TABLE")));
		assertTrue(subgraph.getProperties().get("inputMapping").contains("NUM_OF_PREVIEW_RECORDS = \"5\""));
		assertEquals("[id:long, name:string, amount:decimal]", fields(subgraph.getOutputEdges().get(0).getMetadata()));
	}

	@Test
	void validatesConnectorSourceMetadata() {
		// A BYTE field type and a LIST container are each refused, and each has its own message.
		assertSourceError("Data type 'BYTE' is not allowed", connector(field("blob", DataFieldType.BYTE)));
		DataFieldMetadata list = field("tags", DataFieldType.STRING);
		list.setContainerType(DataFieldContainerType.LIST);
		assertSourceError("Container type 'LIST' is not allowed", connector(list));
		WConnectorSource undeclared = connector();
		// connector() always attaches metadata, even with no fields, so it has to be cleared here
		// to reach the "not declared" case.
		undeclared.setDataRecordMetadata(null);
		assertSourceError("Source Connector output metadata must be declared", undeclared);
		// This adds a global requirement that data sources provide id:long. A string id fails the
		// check below, and a long id passes it.
		LibraryUtils.REQUIRED_DATAFIELD_DATA_SOURCES.add(new Pair<>("id", DataFieldType.LONG));
		try {
			assertSourceError("Source Connector is missing required fields: [field 'id' of type 'long']", connector(field("id", DataFieldType.STRING)));
			// The same requirement, met by a long id column, lets this job convert without an
			// error.
			convert(job(connector(field("id", DataFieldType.LONG)), csvTarget(), step("DELETE_COLUMN", "columnName", "id", "mode", "KEEP")));
		} finally {
			// The set is static; clearing it keeps the requirement from reaching other tests that
			// run in this JVM.
			LibraryUtils.REQUIRED_DATAFIELD_DATA_SOURCES.clear();
		}
	}

	/**
	 * Conversion returns its failure in the result instead of throwing. The outer exception must
	 * be exactly SourceConversionException, while the message is read from its root cause.
	 */
	private void assertSourceError(String message, WConnectorSource source) {
		Exception e = job(source, csvTarget(), trim()).convert(provider, tmp.toUri().toString()).getException();
		assertEquals(SourceConversionException.class, e.getClass());
		assertEquals(message, ExceptionUtils.getRootCause(e).getMessage());
	}

	@Test
	void writesExcelTarget() throws Exception {
		// The target is out.xls, not appending, with FAIL_JOB. job(target) supplies the people.csv
		// source and a TRIM step.
		MSubgraph graph = convert(job(excelTarget(false, ErrorHandling.FAIL_JOB)));

		MComponent writer = component(graph, T);
		assertEquals("SPREADSHEET_WRITER", writer.getType());
		assertEquals("out__TARGET", writer.getName());
		// The writer carries exactly these five properties and no others.
		assertEquals(Map.of("fileURL", "out.xls", "sheet", "Result", "formatterType", "XLSX", "writeMode", "CREATE_FILE_IN_STREAM",
				"debugOutput", "true"), writer.getProperties());
		MMetadata written = writer.getInputEdges().get(0).getMetadata();
		// Excel cell formats are written into the input metadata with an "excel:" prefix: "0" for
		// the integer age and "yyyy-mm-dd" for born.
		assertEquals("excel:0", written.getField("age").getProperties().get("format"));
		assertEquals("excel:yyyy-mm-dd", written.getField("born").getProperties().get("format"));
		// FAIL_JOB places an error handler in front of the writer, and its transform is the
		// file-target fail code.
		assertEquals(WranglerCTLGenerator.getFileTargetFailCode(), transform(graph, "_ERROR_HANDLER"));
		// Without append, the path is simply subgraph output → error handler → writer, all in
		// phase 0.
		assertEquals("[0:OUT.0>T_ERROR_HANDLER.0, 0:T_ERROR_HANDLER.0>T.0]", edges(graph));
		// Conversion also writes a layout file beside the target, recording born as a date with
		// the Java pattern yyyy-MM-dd. The append checks in the next test compare against this
		// file.
		String layout = Files.readString(tmp.resolve("out.xls.fmt"));
		assertTrue(layout.contains("name=\"born\" type=\"date\"") && layout.contains("format=\"yyyy-MM-dd\""), layout);
	}

	@Test
	void appendsToExcelOnlyWithTheSameLayout() {
		// This first conversion creates out.xls.fmt with the three columns name, age and born;
		// every append attempt below is compared with that layout.
		convert(job(excelTarget(false, ErrorHandling.FAIL_JOB)));

		// The EXPRESSION step adds the column next, which gives 4 columns against the 3 recorded
		// in the file.
		assertAppendError("Output file has 3 columns, expected 4.", job(csvSource("people", "UTF-8"), excelTarget(true, ErrorHandling.FAIL_JOB),
				step("EXPRESSION", "expression", "$age + 1", "targetColumn", "CREATE_NEW:next")));
		// After CONVERT_TO_STRING the age column no longer matches the integer type recorded for
		// it.
		assertAppendError("Column 'age' is an integer in the file while the job expects a string.", job(csvSource("people", "UTF-8"),
				excelTarget(true, ErrorHandling.FAIL_JOB), step("CONVERT_TO_STRING", "inputColumnName", "age", "targetColumn", "OVERWRITE")));
		// Same columns and types, but born now uses dd.MM.yyyy, while the file recorded
		// yyyy-MM-dd.
		WJob otherFormat = job(excelTarget(true, ErrorHandling.FAIL_JOB));
		otherFormat.getFormatTable().addFormattingProperty("born", WPrimitiveType.DATE, "format", "dd.MM.yyyy");
		assertAppendError("Configuration of a column 'born' does not match, 'format' property is 'yyyy-MM-dd' in the file "
				+ "while the job expects 'dd.MM.yyyy'.", otherFormat);

		// With a matching layout, append mode reads the existing file back and concatenates it
		// with the new rows before writing.
		MSubgraph graph = convert(job(excelTarget(true, ErrorHandling.FAIL_JOB)));

		// The file check sends its port 0 to the reader and its port 1 to FILE_MISSING. The concat
		// takes the old rows on port 0 and the error-handled new rows on port 1, then feeds the
		// writer.
		assertEquals("[0:OUT.0>T_APPEND_TARGET_CONCAT_ERROR_HANDLER.0, 0:T_APPEND_TARGET_CONCAT.0>T.0, "
				+ "0:T_APPEND_TARGET_CONCAT_ERROR_HANDLER.0>T_APPEND_TARGET_CONCAT.1, 0:T_APPEND_TARGET_FILE_CHECK.0>T_APPEND_TARGET_READER.0, "
				+ "0:T_APPEND_TARGET_FILE_CHECK.1>T_APPEND_TARGET_FILE_MISSING.0, 0:T_APPEND_TARGET_READER.0>T_APPEND_TARGET_CONCAT.0]", edges(graph));
		// The writer sits in phase 1, apart from the phase 0 components that read and concatenate
		// the existing content of the same file.
		assertEquals("out__TARGET", graph.getPhases().get(1).getComponents().iterator().next().getName());
		assertTrue(component(graph, T + "_APPEND_TARGET_READER").getProperties().get("mapping").contains("begin=\"C1\""));

		// A dry run of a new target that does not append succeeds and leaves no layout file
		// behind.
		assertTrue(job(new WExcelTarget("new", "new.xls", false)).convertForDryRun(provider, tmp.toUri().toString()).isOk());
		assertFalse(Files.exists(tmp.resolve("new.xls.fmt")));
	}

	/**
	 * Every layout mismatch shares this fixed prefix; the message argument is the specific reason
	 * appended after it.
	 */
	private void assertAppendError(String message, WJob job) {
		assertEquals("Unable to append job output to an existing output file - the output file layout does not match the layout "
				+ "produced by the job. " + message, rootMessage(job));
	}

	@Test
	void handlesFileTargetErrors() {
		// IGNORE_ERRORS keeps the error handler component, but its transform is a plain star map.
		MSubgraph ignoring = convert(job(excelTarget(false, ErrorHandling.IGNORE_ERRORS)));
		assertEquals(WranglerCTLGenerator.getStarMapTransform(), transform(ignoring, "_ERROR_HANDLER"));

		// SKIP_INVALID_RECORD is the only mode in this test that adds reject routing.
		MSubgraph skipping = convert(job(excelTarget(false, ErrorHandling.SKIP_INVALID_RECORD)));

		// Handler port 0 still feeds the writer; port 1 sends invalid records through a reject
		// transformer to a reject writer.
		assertEquals("[0:OUT.0>T_ERROR_HANDLER.0, 0:T_ERROR_HANDLER.0>T.0, 0:T_ERROR_HANDLER.1>T_REJECT_TRANSFORMER.0, "
				+ "0:T_REJECT_TRANSFORMER.0>T_REJECTS.0]", edges(skipping));
		assertEquals(WranglerCTLGenerator.getFileTargetRejectRouterCode(), transform(skipping, "_ERROR_HANDLER"));
		MComponent rejects = component(skipping, T + "_REJECTS");
		// The reject writer's name comes from a label built from the target type, followed by
		// __REJECT_WRITER.
		assertEquals("Excel rejects__REJECT_WRITER", rejects.getName());
		// The reject file name is built from the target name plus __rejected, with the target's
		// extension: out and .xls give out__rejected.xls.
		assertEquals("out__rejected.xls", rejects.getProperties().get("fileURL"));
	}

	@Test
	void routesConnectorTargetErrors() {
		// FAIL_JOB with no reject port: router port 1 leads to a component that fails on any
		// rejected row coming from the wrangler side.
		assertEquals("[0:OUT.0>T_ERROR_ROUTER.0, 0:T_ERROR_ROUTER.0>T.0, 0:T_ERROR_ROUTER.1>T_FAIL_WRANGLER_REJECT.0]",
				edges(convert(connectorJob(ErrorHandling.FAIL_JOB, false, null))));
		// With a reject port, the subgraph's own output 0 feeds a second failing component in
		// phase 1.
		assertEquals("[0:OUT.0>T_ERROR_ROUTER.0, 0:T_ERROR_ROUTER.0>T.0, 0:T_ERROR_ROUTER.1>T_FAIL_WRANGLER_REJECT.0, "
				+ "1:T.0>T_FAIL_SUBGRAPH_REJECT.0]", edges(convert(connectorJob(ErrorHandling.FAIL_JOB, true, null))));
		// SKIP_INVALID_RECORD puts a cleaner in front of the subgraph, and the router's rejects
		// are written in phase 1.
		assertEquals("[0:OUT.0>T_ERROR_ROUTER.0, 0:T_CLEANER.0>T.0, 0:T_ERROR_ROUTER.0>T_CLEANER.0, 0:T_ERROR_ROUTER.1>T_REJECT_TRANSFORMER.0, "
				+ "1:T_REJECT_TRANSFORMER.0>T_REJECTS.0]", edges(convert(connectorJob(ErrorHandling.SKIP_INVALID_RECORD, false, null))));

		MSubgraph graph = convert(connectorJob(ErrorHandling.SKIP_INVALID_RECORD, true, null));

		// With both reject sources, valid rows are copied. One copy goes through the cleaner into
		// the subgraph; the other is merge-joined in phase 1 with the subgraph's sorted rejects.
		// The join result and the router's rejects are then merged and written together.
		assertEquals("[0:OUT.0>T_ERROR_ROUTER.0, 0:T_CLEANER.0>T.0, 0:T_ERROR_ROUTER.0>T_SIMPLECOPY.0, 0:T_ERROR_ROUTER.1>T_MERGE.1, "
				+ "0:T_SIMPLECOPY.0>T_CLEANER.0, 0:T_SIMPLECOPY.1>T_MERGEJOIN.1, 1:T.0>T_SORT.0, 1:T_MERGE.0>T_REJECT_TRANSFORMER.0, "
				+ "1:T_MERGEJOIN.0>T_MERGE.0, 1:T_REJECT_TRANSFORMER.0>T_REJECTS.0, 1:T_SORT.0>T_MERGEJOIN.0]", edges(graph));
		MComponent subgraph = component(graph, T);
		assertEquals("dwh__TARGET", subgraph.getName());
		assertEquals("sandbox://DWH/connectors/Write.sgrf", subgraph.getProperties().get("jobURL"));
		assertEquals("facts", subgraph.getProperties().get(SubgraphUtils.getCustomSubgraphAttribute("TABLE")));
		// The subgraph's input metadata gets a leading wranglerId:long field ahead of the user
		// columns.
		assertEquals("[wranglerId:long, name:string, age:long, born:date]", fields(subgraph.getInputEdges().get(0).getMetadata()));
		// Connector rejects go to data-out/<target name>__rejected.xlsx; dwh gives
		// data-out/dwh__rejected.xlsx.
		assertEquals("data-out/dwh__rejected.xlsx", component(graph, T + "_REJECTS").getProperties().get("fileURL"));

		// IGNORE_ERRORS, accepted for the Excel target above, is refused for connector targets.
		assertEquals("Option 'ignore errors' is not supported for connector targets", rootMessage(connectorJob(ErrorHandling.IGNORE_ERRORS, false, null)));
	}

	@Test
	void validatesConnectorTargetMetadata() {
		// A decimal with length 12 and scale 2 is refused for a connector target.
		DataFieldMetadata decimal = field("amount", DataFieldType.DECIMAL);
		decimal.setProperty("length", "12");
		decimal.setProperty("scale", "2");
		assertEquals("Decimal field amount in input metadata has unsupported length or scale",
				rootMessage(connectorJob(ErrorHandling.FAIL_JOB, false, decimal)));
		// Changed in place to 32 and 10, the same field passes, so the next failure can only come
		// from the missing id.
		decimal.setProperty("length", "32");
		decimal.setProperty("scale", "10");
		// Requires id:long from data targets. Metadata that holds only amount fails, and adding
		// the id field lets it convert.
		LibraryUtils.REQUIRED_DATAFIELD_DATA_TARGETS.add(new Pair<>("id", DataFieldType.LONG));
		try {
			assertEquals("Target Connector is missing required fields: [field 'id' of type 'long']",
					rootMessage(connectorJob(ErrorHandling.FAIL_JOB, false, decimal)));
			convert(connectorJob(ErrorHandling.FAIL_JOB, false, decimal, field("id", DataFieldType.LONG)));
		} finally {
			// The set is static and shared, so it is emptied even when an assertion fails.
			LibraryUtils.REQUIRED_DATAFIELD_DATA_TARGETS.clear();
		}
	}

	private static DataFieldMetadata field(String name, DataFieldType type) {
		return new DataFieldMetadata(name, type, null);
	}

	/**
	 * Fields are added with addFieldFast, and structureChanged is called once after all of them.
	 * An empty argument list gives empty metadata, not null.
	 */
	private static DataRecordMetadata metadata(DataFieldMetadata... fields) {
		DataRecordMetadata metadata = new DataRecordMetadata("connector");
		for (DataFieldMetadata field : fields) {
			metadata.addFieldFast(field);
		}
		metadata.structureChanged();
		return metadata;
	}

	/**
	 * A connector source for library CRM, path connectors/Read.sgrf and parameter TABLE=customers,
	 * with metadata always set from fields.
	 */
	private static WConnectorSource connector(DataFieldMetadata... fields) {
		WConnectorSource source = new WConnectorSource("crm");
		source.setLibraryCode("CRM");
		source.setConnectorPath("connectors/Read.sgrf");
		source.setParameters(Map.of("TABLE", "customers"));
		source.setDataRecordMetadata(metadata(fields));
		return source;
	}

	/** A job writing to a connector with the given metadata fields (no metadata for null). */
	private static WJob connectorJob(ErrorHandling errorHandling, boolean rejectPort, DataFieldMetadata... fields) {
		// Built the same way as the source in connector(), but for library DWH, Write.sgrf and
		// table facts; the reject port and error handling vary per test.
		WConnectorTarget target = new WConnectorTarget("dwh");
		target.setLibraryCode("DWH");
		target.setConnectorPath("connectors/Write.sgrf");
		target.setParameters(Map.of("TABLE", "facts"));
		target.setSubgraphHasRejectPort(rejectPort);
		target.setErrorHandling(errorHandling);
		// A bare null argument reaches this method as a null array, not as an array holding null,
		// so the target gets no metadata at all.
		target.setDataRecordMetadata(fields == null ? null : metadata(fields));
		return job(target);
	}

	/**
	 * The file is always people.xls with a header row; only the sheet and the first cell vary.
	 */
	private static WExcelSource excel(String name, String sheet, String firstCell) {
		WExcelSource source = new WExcelSource(name, "people.xls");
		source.setSheet(sheet);
		source.setFirstCell(firstCell);
		source.setHeaderPresent(true);
		return source;
	}

	/**
	 * Target out, file out.xls and sheet Result; append and error handling are chosen by each
	 * test.
	 */
	private static WExcelTarget excelTarget(boolean append, ErrorHandling errorHandling) {
		WExcelTarget target = new WExcelTarget("out", "out.xls", append);
		target.setSheetName("Result");
		target.setErrorHandling(errorHandling);
		return target;
	}

	/**
	 * The default job reads people.csv as UTF-8 and trims the name column before the target.
	 */
	private static WJob job(WTarget target) {
		return job(csvSource("people", "UTF-8"), target, trim());
	}

	/**
	 * Every job is initialised before it is returned, so callers can convert it directly.
	 */
	private static WJob job(WSource source, WTarget target, WStep step) {
		WJob job = JobTestSupport.job(source, target, step);
		job.init();
		return job;
	}

	private static WStep trim() {
		return step("TRIM", "inputColumnName", "name", "targetColumn", "OVERWRITE");
	}

	private static WStep step(String type, String... properties) {
		return JobTestSupport.step(type, null, properties);
	}

	/**
	 * Values fill consecutive cells starting at column. Strings go in as text, and every other
	 * value is cast to Integer, so only String or Integer values work here.
	 */
	private static void row(HSSFSheet sheet, int index, int column, Object... values) {
		HSSFRow row = sheet.createRow(index);
		for (Object value : values) {
			if (value instanceof String) {
				row.createCell(column++).setCellValue((String) value);
			} else {
				row.createCell(column++).setCellValue((Integer) value);
			}
		}
	}

	/**
	 * Converts against the temporary directory URI and hands the conversion result to graph().
	 */
	private MSubgraph convert(WJob job) {
		return graph(job.convert(provider, tmp.toUri().toString()));
	}

	/**
	 * For jobs expected to fail: returns the message of the innermost cause of the exception in
	 * the result.
	 */
	private String rootMessage(WJob job) {
		return ExceptionUtils.getRootCause(job.convert(provider, tmp.toUri().toString()).getException()).getMessage();
	}

	/**
	 * The generated transform of the helper component whose id is T followed by suffix, for
	 * example T + "_ERROR_HANDLER".
	 */
	private static String transform(MSubgraph graph, String suffix) {
		return component(graph, T + suffix).getProperties().get("transform");
	}

	/**
	 * Internal fields are left out and engine type names are used, for example [name:string,
	 * age:long, born:date].
	 */
	private static String fields(MMetadata metadata) {
		return metadata.getFields().stream().filter(f -> !f.isInternal()).map(f -> f.getName() + ":" + f.getType().toEngineType().getName())
				.collect(Collectors.toList()).toString();
	}

	/** Edges of the target part as "phase:from.port>to.port", sorted; T is the target component, OUT the subgraph output. */
	private static String edges(MSubgraph graph) {
		// The TreeSet sorts and removes duplicates, so the string does not depend on how the phase
		// and edge maps iterate.
		TreeSet<String> edges = new TreeSet<>();
		// Only edges touching an id that starts with T are kept.
		// 0:SUBGRAPH_OUTPUT.0>STAGE__999999999__STEP__999999999__TARGET_ERROR_HANDLER.0 becomes
		// 0:OUT.0>T_ERROR_HANDLER.0.
		graph.getPhases().forEach((number, phase) -> phase.getEdges().values().stream()
				.filter(e -> e.getTarget().getId().startsWith(T) || e.getSource().getId().startsWith(T))
				.forEach(e -> edges.add((number + ":" + e.getSource().getId() + "." + e.getSourcePortIndex() + ">" + e.getTarget().getId()
						+ "." + e.getTargetPortIndex()).replace(T, "T").replace("SUBGRAPH_OUTPUT", "OUT"))));
		// TreeSet.toString gives the bracketed, comma-separated form compared in the tests.
		return edges.toString();
	}
}
