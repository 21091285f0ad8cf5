/*
 * Converts jobs on a six-column CSV (string, string, integer, decimal, date, boolean) holding one
 * or more steps. Each test checks the user columns after every step, fragments of the generated
 * CTL or component attributes, and that every generated component re-parses without errors. The
 * STEPS table drives the parameterized test: steps() turns each row into one case, plus a
 * conditional case when the step's descriptor supports conditions. everyStepConverts rebuilds the
 * properties from the row's name/value pairs. The other tests cover code that depends on column
 * type, and the message and property name of each StepConversionException.
 */
package org.aldetec.wrangler.job.model.step;

import static org.aldetec.wrangler.job.model.JobTestSupport.component;
import static org.aldetec.wrangler.job.model.JobTestSupport.csvSource;
import static org.aldetec.wrangler.job.model.JobTestSupport.graph;
import static org.aldetec.wrangler.job.model.JobTestSupport.group;
import static org.aldetec.wrangler.job.model.JobTestSupport.reparse;
import static org.aldetec.wrangler.job.model.JobTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.JobModelConverter.JobConversionResult;
import org.aldetec.wrangler.job.model.JobTestSupport;
import org.aldetec.wrangler.job.model.WJob;
import org.aldetec.wrangler.job.model.WStageElement;
import org.aldetec.wrangler.job.model.WStageElementCondition;
import org.aldetec.wrangler.job.model.exception.StepConversionException;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.persistence.step.StepDescriptor;
import org.aldetec.wrangler.job.persistence.step.StepRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Each step type in a job on a CSV with a column of every type: output columns, generated CTL, its re-parse. */
class StepConversionTest {

	/**
	 * The columns of people.csv as the job types them; "=" in the second entry of a STEPS row
	 * means this list unchanged.
	 */
	private static final String BASE = "name:string city:string age:integer price:decimal born:date active:boolean";
	/**
	 * Short names for two property keys that many STEPS rows use.
	 */
	private static final String S = "inputColumnName", T = "targetColumn";

	/** type, output columns ("=" for BASE), CTL or component attribute fragments ('\n' separated), all descriptor properties */
	private static final String[][] STEPS = {
			// Data set operations
			{ "ADD_COLUMN", "name:string city:string extra:date age:integer price:decimal born:date active:boolean", "$out.0.* = $in.0.*;",
					"columnName", "extra", "columnType", "date", "columnPosition", "AFTER:city" },
			{ "EXPRESSION", BASE + " dbl:decimal", "$out.0.dbl = $in.0.price * 2L;", "expression", "$price * 2", T, "CREATE_NEW:dbl" },
			{ "DELETE_COLUMN", "name:string price:decimal born:date active:boolean", "w__removeError($out.0, \"age\");",
					"columnName", "city,age", "mode", "REMOVE" },
			{ "DUPLICATE_COLUMN", "name:string city:string age:integer age2:integer price:decimal born:date active:boolean",
					"string[] usedInputFieldNamesInExpression = [\"age\"];\n$out.0.age2 = $in.0.age;", "sourceColumnName", "age", "targetColumnName", "age2" },
			{ "FILTER_BY_FORMULA", "=", "expressionResult = $in.0.active;\nif (expressionResult) {", "expression", "$active", "filterAction", "REMOVE" },
			{ "LOOKUP", BASE + " town:string country:string", "setValue($out.0, \"country\", getValue($in.1, \"country\"));\njoinType=leftOuter",
					"lookupSourceId", "cities", "lookupKey", "city=town", "addColumns", "ALL" },
			{ "NOTE", "=", "", "text", "hello" },
			{ "RENAME_COLUMN", "name:string town:string age:integer price:decimal born:date active:boolean",
					"setValue($out.0, \"town\", getValue($in.0, \"city\"));", S, "city", "newColumnName", "town" },
			{ "REORDER_COLUMNS", "active:boolean born:date name:string city:string age:integer price:decimal", "$out.0.* = $in.0.*;", "columnsOrder", "active,born" },
			{ "SORT", "=", "sortKey=age(d);name(a)\n|| w__isError($in.0, 'name')", "sortKey", "age|desc,name|asc" },
			// Text manipulation
			{ "GET_ALPHANUMERIC_CHARS", "=", "$out.0.name = getAlphanumericChars($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "LEFT", "=", "$out.0.name = left($in.0.name, 2);", S, "name", T, "OVERWRITE", "charCount", "2" },
			{ "LOWERCASE", "=", "$out.0.name = lowerCase($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "MASK_TEXT", "=", "$out.0.name = w__maskText($in.0.name, \"LETTERS\", \"#\", 2);", S, "name", T, "OVERWRITE",
					"charsToMask", "Letters only", "maskingChar", "#", "maskSuffix", "NUMBER:2" },
			{ "MERGE_COLUMNS", "merged:string " + BASE, "if (!isnull($in.0.age)) {\n$out.0.merged = join(\"-\", values);",
					"inputColumnNames", "name,age,born", "delimiter", "-", "ignoreEmpty", "true", "targetColumnName", "merged", "targetColumnPosition", "FIRST" },
			{ "NORMALIZE_WHITESPACES", "=", "$out.0.name = normalizeWhitespaces($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "LPAD", "=", "$out.0.name = lpad($in.0.name, 9, \"x\");", S, "name", T, "OVERWRITE", "length", "9", "paddingChar", "x" },
			{ "RPAD", "=", "$out.0.name = rpad($in.0.name, 9, \"x\");", S, "name", T, "OVERWRITE", "length", "9", "paddingChar", "x" },
			{ "PROPERCASE", "=", "$out.0.name = properCase($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "REMOVE_BLANK_SPACE", "=", "$out.0.name = removeBlankSpace($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "REMOVE_DIACRITIC", "=", "$out.0.name = removeDiacritic($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "REMOVE_NON_ASCII", "=", "$out.0.name = removeNonAscii($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "REMOVE_NON_NUMERIC", "=", "replace($in.0.name, \"[^0-9.]\", \"\")", S, "name", T, "OVERWRITE" },
			{ "REMOVE_NON_PRINTABLE", "=", "$out.0.name = removeNonPrintable($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "REPLACE", "=", "$out.0.name = replace($in.0.name, \"a+\", \"b\");", S, "name", T, "OVERWRITE", "regex", "a+", "replaceValue", "b" },
			{ "RIGHT", "=", "$out.0.name = right($in.0.name, 2);", S, "name", T, "OVERWRITE", "charCount", "2" },
			{ "SPLIT", "name:string name_part_1:string name_part_2:string name_part_3:string city:string age:integer price:decimal born:date active:boolean",
					"split($in.0.name, \"\\\\Ql\\\\E\", 3);\nif (length(splitData) > 2) {\n$out.0.name_part_3 = trim(splitData[2]);",
					S, "name", "delimiter", "l", "columns", "3" },
			{ "SUBSTRING", "=", "$out.0.name = substring($in.0.name, 1, 2);", S, "name", T, "OVERWRITE", "startPosition", "1", "length", "2" },
			{ "TRIM", "=", "$out.0.name = trim($in.0.name);", S, "name", T, "OVERWRITE" },
			{ "UPPERCASE", "=", "$out.0.name = upperCase($in.0.name);", S, "name", T, "OVERWRITE" },
			// Fix errors
			{ "CLEAR_CELLS_WITH_ERROR", "=", "$out.0.age = null;\nw__removeError($out.0, \"age\");", S, "age" },
			{ "REMOVE_ROWS_WITH_ERRORS", "=", "columnName=age\nw__isError($in.0, columnName)", "errorPosition", "SELECT:age" },
			{ "NVL", "=", "$out.0.born = nvl($in.0.born, 2020-01-05 10:00:00);", S, "born", T, "OVERWRITE", "replaceValue", "2020-01-05 10:00:00" },
			{ "REPLACE_ERRORS", "=", "if (w__isError($in.0, targetFieldName)) {\n$out.0.age = length($in.0.name);", S, "age", "replacement", "FORMULA:length($name)" },
			// Date manipulation
			{ "ADD_NOISE_TO_DATE", "name:string city:string age:integer price:decimal born:date noisy:date active:boolean",
					"$out.0.noisy = extractDate(addNoise($in.0.born, 3, day));", S, "born", T, "CREATE_NEW:noisy", "noiseAmount", "3:day", "truncate", "true" },
			{ "DATE_ADD", "=", "$out.0.born = dateAdd($in.0.born, 3, day);", S, "born", T, "OVERWRITE", "amount", "3", "timeUnit", "DAY" },
			{ "DATE_DIFF", "name:string city:string age:integer price:decimal born:date diff:integer active:boolean",
					"$out.0.diff = dateDiff($in.0.born, $in.0.born, month);", S, "born", T, "CREATE_NEW:diff", "secondColumnName", "born", "timeUnit", "MONTH" },
			{ "DATE_PART", "name:string city:string age:integer price:decimal born:date year:integer active:boolean",
					"$out.0.year = getYear($in.0.born, \"", S, "born", T, "CREATE_NEW:year", "datePart", "YEAR" },
			{ "TODAY", BASE + " today:date", "$out.0.today = str2date(getParamValue(\"W__TODAY_PARAM\"), \"yyyy-MM-dd HH:mm:ss.SSS\");", T, "CREATE_NEW:today" },
			// Math
			{ "ABSOLUTE_VALUE", "=", "$out.0.price = abs($in.0.price);", S, "price", T, "OVERWRITE" },
			{ "ADD_NOISE_TO_NUMBER", "=", "$out.0.price = round(addNoise($in.0.price, abs(5D) / 100.0D * $in.0.price), 15);",
					S, "price", T, "OVERWRITE", "noiseAmount", "5%" },
			{ "EXPONENTIAL", "name:string city:string age:integer e:decimal price:decimal born:date active:boolean", "$out.0.e = exp($in.0.age);",
					S, "age", T, "CREATE_NEW:e" },
			{ "LOGARITHM10", "=", "$out.0.price = log10($in.0.price);", S, "price", T, "OVERWRITE" },
			{ "MODULUS", "=", "$out.0.age = $in.0.age % 7L;", S, "age", T, "OVERWRITE", "divisor", "7" },
			{ "LOGARITHM", "name:string city:string age:decimal price:decimal born:date active:boolean", "$out.0.age = log($in.0.age);",
					S, "age", T, "OVERWRITE" },
			{ "POWER", "=", "$out.0.age = double2long(pow($in.0.age, 2));", S, "age", T, "OVERWRITE", "power", "2" },
			{ "ROUND", "=", "$out.0.price = round($in.0.price, 1);", S, "price", T, "OVERWRITE", "precision", "1" },
			{ "FLOOR", "=", "$out.0.price = floor($in.0.price);", S, "price", T, "OVERWRITE" },
			{ "CEIL", "name:string city:string age:integer price:decimal c:decimal born:date active:boolean", "$out.0.c = ceil($in.0.price);",
					S, "price", T, "CREATE_NEW:c" },
			{ "SQRT", "name:string city:string age:decimal price:decimal born:date active:boolean", "$out.0.age = sqrt($in.0.age);", S, "age", T, "OVERWRITE" },
			{ "TRUNCATE", "name:string city:string age:integer price:integer born:date active:boolean", "$out.0.price = decimal2long($in.0.price);",
					S, "price", T, "OVERWRITE" },
			// Conversions
			{ "INTEGER_TO_DATE", "name:string city:string age:date price:decimal born:date active:boolean", "$out.0.age = long2date($in.0.age);",
					S, "age", T, "OVERWRITE" },
			{ "STRING_TO_BOOLEAN", "name:string city:boolean age:integer price:decimal born:date active:boolean",
					"$out.0.city = str2bool(lowerCase(trim($in.0.city)));", S, "city", T, "OVERWRITE" },
			{ "STRING_TO_DATE", "name:string city:date age:integer price:decimal born:date active:boolean",
					"$out.0.city = str2date($in.0.city, \"yyyy-MM-dd\", \"en\", \"UTC\");", S, "city", T, "OVERWRITE",
					"format", "yyyy-MM-dd", "locale", "en", "timezone", "UTC" },
			{ "CONVERT_TO_DECIMAL", "name:string city:string age:decimal price:decimal born:date active:boolean",
					"if (w__isStorageError($in.0, \"age\")) {\n$out.0.age = cast($in.0.age, decimal);", S, "age", T, "OVERWRITE", "format", "", "locale", "en" },
			{ "CONVERT_TO_INTEGER", "name:string city:string ci:integer age:integer price:decimal born:date active:boolean",
					"$out.0.ci = str2long($in.0.city, \"#\", \"en\");", S, "city", T, "CREATE_NEW:ci", "format", "#", "locale", "en" },
			{ "CONVERT_TO_STRING", "name:string city:string age:integer price:decimal born:string active:boolean",
					"$out.0.born = date2str($in.0.born, \"dd.MM.yyyy\", \"", S, "born", T, "OVERWRITE" },
			// Data quality
			{ "VALIDATE_BY_FORMULA", "=", "formulaResult = $in.0.age > 18L;\nw__markRejectError($in.0, $out.0, \"age\", validationErrorMessage",
					"formula", "$age > 18", "errorMessage", "too young" },
			{ "VALIDATE_BY_LIST", "=", "string[] values = [\"prague\", \"brno\"];\nstring fieldValue = lowerCase($in.0.city);",
					S, "city", "acceptEmpty", "true", "errorMessage", "bad", "values", "Prague\nBrno", "ignoreCase", "true" },
			{ "VALIDATE_BY_PATTERN", "=", "if (isEmpty($in.0.city) || !matches($in.0.city, \"[A-Z].*\")) {",
					S, "city", "acceptEmpty", "false", "pattern", "[A-Z].*", "errorMessage", "bad" },
			{ "VALIDATE_CREDIT_CARD", "=", "validateCreditCard(w__getFieldAsString($in.0, \"age\"), false);", S, "age", "acceptEmpty", "false" },
			{ "VALIDATE_EMAIL", "=", "validateEmail($in.0.name, true);", S, "name", "acceptEmpty", "true" },
			{ "VALIDATE_NOT_EMPTY", "=", "} else if (isnull($in.0.age)) {\nw__markRejectError($in.0, $out.0, \"age\", \"missing\", [\"age\"], stepNum, stepName);",
					"columnNames", "name,age", "errorMessage", "missing" },
			{ "VALIDATE_PHONE_NUMBER", "=", "validatePhoneNumber(w__getFieldAsString($in.0, \"name\"), \"CZ\", false);",
					S, "name", "acceptEmpty", "false", "region", "CZ - Czech Republic" },
			{ "VALIDATE_TEXT_LENGTH", "=", "if (isEmpty(inputColumnValue) || (length(inputColumnValue) < 2 || length(inputColumnValue) > 5)) {",
					S, "name", "acceptEmpty", "false", "minLength", "2", "maxLength", "5", "errorMessage", "len" },
			{ "VALIDATE_VALUE_RANGE", "=", "if (isnull(value) || (value < 18L || value >= 65L)) {", S, "age", "acceptEmpty", "false",
					"min", "18", "includeMin", "true", "max", "65", "includeMax", "false", "ignoreCase", "false", "errorMessage", "range" },
			// TEST
			{ "TEST-STEP-ERRORS", BASE + " errs:string", "$out.0.errs = toString($in.0.w__errors);", "columnName", "errs" },
			{ "TEST-STEP-METADATA", BASE + " meta:string", "$out.0.meta = \"[name=", "columnName", "meta" },
			{ "TEST-STEP-SLEEP", "=", "delay=10", "duration", "10" } };

	/**
	 * job() writes people.csv and cities.csv here, and its URI is the base of every conversion.
	 */
	@TempDir
	Path tmp;

	private final WranglerMetadataProvider provider = JobTestSupport.PROVIDER;

	@BeforeAll
	static void loadSteps() {
		// A failure during initialisation is reported through this getter, and the test stops here
		// if it is set.
		StepRepository.init();
		assertNull(StepRepository.getInitializatianException());
	}

	static Stream<Arguments> steps() {
		// init is called here too, so descriptor lookups work whenever JUnit calls this factory.
		StepRepository.init();
		List<Arguments> arguments = new ArrayList<>();
		for (String[] row : STEPS) {
			// Every row gets an unconditional case. A second case with conditional=true is added
			// only for steps whose descriptor supports conditions.
			arguments.add(Arguments.of(row[0], false, row));
			if (StepRepository.getStepDescriptor(row[0]).isSupportsCondition()) {
				arguments.add(Arguments.of(row[0], true, row));
			}
		}
		return arguments.stream();
	}

	@ParameterizedTest(name = "{0} conditional={1}")
	@MethodSource("steps")
	void everyStepConverts(String type, boolean conditional, String[] row) {
		// Entries from index 3 on are name/value pairs. The TRIM row gives {inputColumnName=name,
		// targetColumn=OVERWRITE}.
		Map<String, String> properties = new HashMap<>();
		for (int i = 3; i < row.length; i += 2) {
			properties.put(row[i], row[i + 1]);
		}
		StepDescriptor descriptor = StepRepository.getStepDescriptor(type);
		// The row must list exactly the properties the descriptor declares, no more and no fewer.
		// A TreeSet and a HashMap key set compare equal as sets.
		assertEquals(descriptor.getProperties().stream().map(p -> p.getName()).collect(Collectors.toCollection(TreeSet::new)), properties.keySet());
		// A conditional case gives the step the condition $age > 1 and then wraps it in a group
		// whose condition is $name != "x".
		WStep step = WStep.fromProperties(type, true, conditional ? new WStageElementCondition("$age > 1") : null, properties);
		// Round trip: converting the step back yields exactly the input properties.
		assertEquals(new TreeMap<>(properties), step.toProperties());
		// Unconditional cases convert the bare step; conditional ones convert the group holding
		// it.
		WStageElement element = conditional ? group("$name != \"x\"", step) : step;

		MSubgraph graph = convert(element);

		// The tested step is step 1 of stage 1, the numbering that columns() and code() use.
		assertEquals(row[1].equals("=") ? BASE : row[1], columns(graph, 1));
		String code = code(graph, 1);
		// An empty fragment entry, as for NOTE, requires no attributes at all. The loop below
		// cannot catch this case, because "".split("\n") gives one empty fragment that every
		// string contains.
		if (row[2].isEmpty()) {
			assertTrue(code.isEmpty(), code);
		}
		// Each fragment is looked for on its own, in any order, anywhere in the joined attributes
		// of the step's components.
		for (String fragment : row[2].split("\n")) {
			assertTrue(code.contains(fragment), () -> fragment + " not in\n" + code);
		}
		if (conditional) {
			// The literal 1 in the step condition comes out as 1L because age is an integer
			// column; the group condition's string literal stays quoted.
			assertTrue(code.contains("evaluatedStepCondition = $in.0.age > 1L;"), code);
			assertTrue(code.contains("evaluatedGroupCondition = $in.0.name != \"x\";"), code);
		}
	}

	@Test
	void sortPutsRowsWithErrorsInKeyColumnsAheadOfTheSortedRows() {
		// A sort on born, which job() parses with the dd.MM.yyyy format.
		MSubgraph graph = convert(step("SORT", "sortKey", "born|asc"));

		MComponent filter = component(graph, "STAGE__1__STEP__1__SORT");
		// The SORT component splits the rows. Output 0 goes straight to the concatenate, and
		// output 1 goes to the real sort.
		MComponent concatenate = filter.getOutputEdges().get(0).getTarget();
		MEdge toSort = filter.getOutputEdges().get(1);
		assertEquals("EXT_SORT", toSort.getTarget().getType());
		assertEquals("born(a)", toSort.getTarget().getProperties().get("sortKey"));
		assertEquals(concatenate, toSort.getTarget().getOutputEdges().get(0).getTarget());
		// The sorted rows enter the concatenate on port 1, after the port-0 rows that carry errors
		// in the key columns.
		assertEquals(1, toSort.getTarget().getOutputEdges().get(0).getTargetPortIndex());
		assertTrue(GraphModelUtils.isStepEndingComponent(concatenate.getName()));
		// The metadata fed to the sort keeps the locale property on born.
		assertTrue(toSort.getMetadata().getField("born").getProperties().containsKey("locale"));

		// An unknown sort column is reported against the sortKey property.
		assertStepError(step("SORT", "sortKey", "nope|desc"), "Column 'nope' doesn't exist", "sortKey");
	}

	@Test
	void lookupAddsTheSelectedColumnsOfTheLoadedSource() {
		// Joins people.city to cities.town and adds only country.
		MSubgraph graph = convert(step("LOOKUP", "lookupSourceId", "cities", "lookupKey", "city=town", "addColumns", "SELECT:country"));

		assertEquals(BASE + " country:string", columns(graph, 1));
		MComponent join = component(graph, "STAGE__1__STEP__1__LOOKUP");
		// Key fields appear with a _1 suffix on both sides: city=town becomes $city_1=$town_1.
		assertEquals("$city_1=$town_1", join.getProperties().get("joinKey"));
		// town is used only as a key and is not copied into the output.
		assertFalse(join.getProperties().get("transform").contains("\"town\""));
		// The lookup-side input carries town_1 as a string.
		assertEquals("string", type(join.getInputEdges().get(1).getMetadata(), "town_1"));

		assertStepError(step("LOOKUP", "lookupSourceId", "cities", "lookupKey", "city=town", "addColumns", "SELECT:nope"),
				"Column \"nope\" does not exist", "addColumns");
		assertStepError(step("LOOKUP", "lookupSourceId", "cities", "lookupKey", "nope=town", "addColumns", "ALL"),
				"Column \"nope\" does not exist", "lookupKey");
		WStep unloaded = step("LOOKUP", "lookupSourceId", "cities", "lookupKey", "city=town", "addColumns", "ALL");
		// Because the step now has a source, job() does not attach cities.csv to it. The step
		// resolves to a source that was never loaded, and the error names lookupSourceId.
		unloaded.asSourceStep().addSource(unloaded.asSourceStep().getSourceReferences().get(0));
		assertStepError(unloaded, "Lookup source does not exist", "lookupSourceId");
	}

	@Test
	void mergeColumnsKeepsEmptyValuesOrSkipsThem() {
		// The target name clashes with the existing name column, so the new column is called
		// name_1 and is placed after age.
		MSubgraph graph = convert(step("MERGE_COLUMNS", "inputColumnNames", "active,price", "delimiter", "", "ignoreEmpty", "false",
				"targetColumnName", "name", "targetColumnPosition", "AFTER:age"));

		// The new column is placed right after age; all other columns keep their order.
		assertEquals("name:string city:string age:integer name_1:string price:decimal born:date active:boolean", columns(graph, 1));
		String code = code(graph, 1);
		// With ignoreEmpty false, an empty input value adds an empty string instead of being
		// skipped.
		assertTrue(code.contains("} else {\n\t\t\tappend(values, \"\");"), code);
		assertTrue(code.contains("$out.0.name_1 = join(\"\", values);"), code);

		// Both missing columns are reported in one message, in the order they were listed; the
		// existing name column is not reported.
		assertStepError(step("MERGE_COLUMNS", "inputColumnNames", "x,name,y", "delimiter", ",", "ignoreEmpty", "false",
				"targetColumnName", "m", "targetColumnPosition", "LAST"), "Columns 'x', 'y' don't exist", "inputColumnNames");
		assertStepError(step("MERGE_COLUMNS", "inputColumnNames", "name", "delimiter", ",", "ignoreEmpty", "false",
				"targetColumnName", "m", "targetColumnPosition", "BEFORE:nope"), "Column 'nope' doesn't exist", "targetColumnPosition");
	}

	@Test
	void replaceErrorsByTypedValueOrByFormula() {
		// Five VALUE replacements, one per column type, then a FORMULA on age; they become steps 1
		// to 6 in this order.
		MSubgraph graph = convert(step("REPLACE_ERRORS", S, "age", "replacement", "VALUE:5"),
				step("REPLACE_ERRORS", S, "born", "replacement", "VALUE:2020-01-05 10:00:00"),
				step("REPLACE_ERRORS", S, "name", "replacement", "VALUE:x\"y"),
				step("REPLACE_ERRORS", S, "active", "replacement", "VALUE:true"),
				step("REPLACE_ERRORS", S, "price", "replacement", "VALUE:1.5"),
				step("REPLACE_ERRORS", S, "age", "replacement", "FORMULA:str2long(replace($age, \"x\", \"\"))"));

		// Constants follow the column type: 5 becomes 5L for the integer column, 1.5 becomes 1.5D
		// for the decimal, the date is written unquoted, and the string keeps its quote escaped.
		String[] constants = { "$out.0.age = 5L;", "$out.0.born = 2020-01-05 10:00:00;", "$out.0.name = \"x\\\"y\";",
				"$out.0.active = true;", "$out.0.price = 1.5D;" };
		for (int i = 0; i < constants.length; i++) {
			String code = code(graph, i + 1);
			assertTrue(code.contains("if (w__isError($in.0, targetFieldName)) {\n\t\t\t" + constants[i]), code);
		}
		String ownColumn = code(graph, 6);
		// The formula reads its own target column, so the guard checks for storage or reject
		// errors and the input is read as a string through w__getFieldAsString.
		assertTrue(ownColumn.contains("if (w__isStorageError($in.0, targetFieldName) || w__isRejectError($in.0, targetFieldName)) {\n"
				+ "\t\t\t$out.0.age = str2long(replace(w__getFieldAsString($in.0, \"age\"), \"x\", \"\"));"), ownColumn);
		assertTrue(ownColumn.contains("w__markErrorRepeated($in.0, $out.0, targetFieldName, e, usedInputFieldNamesInExpression"), ownColumn);
		// Errors in this formula are marked with w__markErrorRepeated, and w__markRuntimeError is
		// not emitted.
		assertFalse(ownColumn.contains("w__markRuntimeError"), ownColumn);
		assertEquals(BASE, columns(graph, 6));

		// A value that does not parse as the column's type is reported against the replacement
		// property.
		assertStepError(step("REPLACE_ERRORS", S, "age", "replacement", "VALUE:abc"),
				"Value \"abc\" cannot be applied to column because it does not represent \"integer\" value", "replacement");
	}

	@Test
	void validateValueRangeByColumnType() {
		MSubgraph graph = convert(
				step("VALIDATE_VALUE_RANGE", S, "city", "min", "a", "includeMin", "false", "includeMax", "true", "ignoreCase", "true", "errorMessage", "r"),
				step("VALIDATE_VALUE_RANGE", S, "born", "min", "2000-01-01 00:00:00", "includeMin", "true", "max", "2010-01-01 00:00:00",
						"includeMax", "true", "errorMessage", "r"),
				step("VALIDATE_VALUE_RANGE", S, "price", "max", "10.5", "includeMin", "true", "includeMax", "true", "acceptEmpty", "true", "errorMessage", "r"));

		// String column with ignoreCase: the value is upper-cased and compared with the
		// upper-cased bound ("a" becomes "A"). The bound is exclusive, so equal values fail, and
		// with no max there is no upper check.
		assertTrue(code(graph, 1).contains("if (isEmpty(value) || upperCase(value) <= \"A\") {"), code(graph, 1));
		// Inclusive bounds become strict comparisons on the failing side: a row fails only when it
		// is below min or above max.
		assertTrue(code(graph, 2).contains("if (isnull(value) || (value < 2000-01-01 00:00:00 || value > 2010-01-01 00:00:00)) {"), code(graph, 2));
		// With acceptEmpty true, null passes, and only the max of 10.5 is checked, written as
		// 10.5D.
		assertTrue(code(graph, 3).contains("if (!isnull(value) && value > 10.5D) {"), code(graph, 3));
		assertEquals(BASE, columns(graph, 3));

		// Neither min nor max is given. The error is tied to no property, so getPropertyName
		// returns null.
		assertStepError(step("VALIDATE_VALUE_RANGE", S, "age", "includeMin", "true", "includeMax", "true", "errorMessage", "r"), "No range specified", null);
		assertStepError(step("VALIDATE_VALUE_RANGE", S, "born", "min", "2001-01-01 00:00:00", "max", "2000-01-01 00:00:00", "errorMessage", "r"),
				"Minimum is greater than maximum", null);
		// Boolean columns cannot be range-checked; the error names inputColumnName.
		assertStepError(step("VALIDATE_VALUE_RANGE", S, "active", "min", "false", "errorMessage", "r"), "Invalid column type 'BOOLEAN'", S);
	}

	@Test
	void deleteColumnsRemovesOrKeepsTheSelection() {
		// KEEP retains only city and age.
		MSubgraph graph = convert(step("DELETE_COLUMN", "columnName", "city,age", "mode", "KEEP"));

		assertEquals("city:string age:integer", columns(graph, 1));
		String code = code(graph, 1);
		// Errors are removed for every dropped column and kept for the retained ones.
		assertTrue(code.contains("w__removeError($out.0, \"name\");") && code.contains("w__removeError($out.0, \"active\");"), code);
		assertFalse(code.contains("w__removeError($out.0, \"city\");"), code);
	}

	@Test
	void reorderColumnsPutsTheListedColumnsFirst() {
		// The unknown column nope is ignored rather than reported. Listed columns that exist go
		// first; the rest keep their order.
		MSubgraph graph = convert(step("REORDER_COLUMNS", "columnsOrder", "price,nope,name"));

		assertEquals("price:decimal name:string city:string age:integer born:date active:boolean", columns(graph, 1));
		// Reordering drops nothing: the step's output has as many fields as its input, internal
		// ones included.
		MEdge output = graph.getSubgraphOutput().getInputEdges().get(0);
		assertEquals(output.getSource().getInputEdges().get(0).getMetadata().getFields().size(), output.getMetadata().getFields().size());
	}

	@Test
	void addNoiseByColumnTypeAndAmount() {
		// Four noise steps: an integer with a percentage, an integer with a plain amount into a
		// new column, a decimal, and a date without truncation.
		MSubgraph graph = convert(step("ADD_NOISE_TO_NUMBER", S, "age", T, "OVERWRITE", "noiseAmount", "5%"),
				step("ADD_NOISE_TO_NUMBER", S, "age", T, "CREATE_NEW:n", "noiseAmount", "-3"),
				step("ADD_NOISE_TO_NUMBER", S, "price", T, "OVERWRITE", "noiseAmount", "+2.5"),
				step("ADD_NOISE_TO_DATE", S, "born", T, "OVERWRITE", "noiseAmount", "2:hour", "truncate", "false"));

		// Integer with 5%: the noise is abs(5) / 100.0 of the value, rounded to a whole number.
		assertTrue(code(graph, 1).contains("$out.0.age = addNoise($in.0.age, round(abs(5) / 100.0 * $in.0.age));"), code(graph, 1));
		// A plain amount keeps its sign (-3) and is only rounded; the new column n stays an
		// integer.
		assertTrue(code(graph, 2).contains("$out.0.n = addNoise($in.0.age, round(-3));"), code(graph, 2));
		assertEquals("name:string city:string age:integer n:integer price:decimal born:date active:boolean", columns(graph, 2));
		// Decimal: the amount is passed as written, +2.5, and the result is rounded to 15 places.
		assertTrue(code(graph, 3).contains("$out.0.price = round(addNoise($in.0.price, +2.5), 15);"), code(graph, 3));
		// Date with truncate false: there is no extractDate wrapper, unlike the table row where
		// truncate is true.
		assertTrue(code(graph, 4).contains("$out.0.born = addNoise($in.0.born, 2, hour);"), code(graph, 4));

		// Any character other than the accepted ones is named in the message, here 'x' from "5x".
		assertStepError(step("ADD_NOISE_TO_NUMBER", S, "age", T, "OVERWRITE", "noiseAmount", "5x"),
				"Invalid value '5x' - character 'x' is not allowed", "noiseAmount");
	}

	@Test
	void conversionsAndMathChooseTheExpressionByInputType() {
		MSubgraph graph = convert(step("CONVERT_TO_STRING", S, "age", T, "CREATE_NEW:a"),
				step("CONVERT_TO_STRING", S, "active", T, "CREATE_NEW:b"),
				step("CONVERT_TO_DECIMAL", S, "city", T, "CREATE_NEW:c", "format", "#.#\"", "locale", "en"),
				step("CONVERT_TO_INTEGER", S, "price", T, "OVERWRITE"),
				step("POWER", S, "age", T, "CREATE_NEW:p", "power", "0.5"),
				step("NVL", S, "city", T, "OVERWRITE", "replaceValue", "none"),
				step("CONVERT_TO_INTEGER", S, "city", T, "CREATE_NEW:i", "format", "#\"", "locale", "en"),
				step("STRING_TO_DATE", S, "name", T, "CREATE_NEW:dt", "format", "yyyy\\", "locale", "en", "timezone", "UTC"));

		// Integer to string uses num2str with a "#" pattern; a boolean uses toString.
		assertTrue(code(graph, 1).contains("$out.0.a = num2str($in.0.age, \"#\", \""), code(graph, 1));
		assertTrue(code(graph, 2).contains("$out.0.b = toString($in.0.active);"), code(graph, 2));
		String decimal = code(graph, 3);
		// Quotes in the format are escaped: the format #.#" becomes "#.#\"" in the CTL. A string
		// input needs no w__isStorageError check.
		assertTrue(decimal.contains("$out.0.c = str2decimal($in.0.city, \"#.#\\\"\", \"en\");"), decimal);
		assertFalse(decimal.contains("w__isStorageError"), decimal);
		// Decimal to integer emits two assignments: one parses the raw stored value with str2long,
		// the other uses decimal2long.
		assertTrue(code(graph, 4).contains("$out.0.price = str2long(cast(w__getRawValue($in.0, \"price\"), string));\n"), code(graph, 4));
		assertTrue(code(graph, 4).contains("$out.0.price = decimal2long($in.0.price);"), code(graph, 4));
		// With a fractional power on an integer, both operands go through decimal2double, and p
		// becomes a decimal column.
		assertTrue(code(graph, 5).contains("$out.0.p = pow(decimal2double($in.0.age), decimal2double(0.5));"), code(graph, 5));
		// NVL on a string treats a zero-length value as null before substituting "none".
		assertTrue(code(graph, 6).contains("$out.0.city = nvl(length($in.0.city) == 0L ? null : $in.0.city, \"none\");"), code(graph, 6));
		// New columns follow their input column, so p (step 5) lands between age and a (step 1). b
		// follows active, and price is now an integer.
		assertEquals("name:string city:string c:decimal age:integer p:decimal a:string price:integer born:date active:boolean b:string",
				columns(graph, 6));
		assertTrue(code(graph, 7).contains("$out.0.i = str2long($in.0.city, \"#\\\"\", \"en\");"), code(graph, 7));
		// A trailing backslash is escaped as well: yyyy\ becomes "yyyy\\" in the CTL.
		assertTrue(code(graph, 8).contains("$out.0.dt = str2date($in.0.name, \"yyyy\\\\\", \"en\", \"UTC\");"), code(graph, 8));
	}

	private void assertStepError(WStep step, String message, String property) {
		// The failure comes back in the conversion result instead of being thrown.
		JobConversionResult result = job(step).convert(provider, tmp.toUri().toString());
		StepConversionException e = assertInstanceOf(StepConversionException.class, result.getException());
		assertEquals(message, e.getMessage());
		// A null property means the error names no property.
		assertEquals(property, e.getPropertyName());
	}

	/**
	 * Every phase 0 component of stage 1 must re-parse with no errors, except those whose name
	 * starts with "cities".
	 */
	private MSubgraph convert(WStageElement... elements) {
		MSubgraph graph = graph(job(elements).convert(provider, tmp.toUri().toString()));
		for (MComponent component : graph.getPhases().get(0).getComponents()) {
			if (component.getId().startsWith("STAGE__1__") && !component.getName().startsWith("cities")) {
				String errors = reparse(component);
				assertTrue(errors.isEmpty(), () -> component.getId() + ": " + errors + "\n" + component.getProperties());
			}
		}
		return graph;
	}

	private WJob job(WStageElement... elements) {
		// Both CSVs are rewritten on every call. The first name has spaces around it, and born is
		// in dd.MM.yyyy.
		write(tmp.resolve("people.csv"),
				"name,city,age,price,born,active\n alice ,Prague,34,12.5,01.03.1990,true\nbob,Brno,17,3.25,20.11.2007,false\n");
		write(tmp.resolve("cities.csv"), "town,country\nPrague,CZ\nBrno,CZ\n");
		WJob job = JobTestSupport.job(csvSource("people", "UTF-8"), null, elements);
		for (WStep step : job.getStages().get(0).getFlattenedSteps()) {
			// Only steps that use sources and have none yet receive the cities.csv source with id
			// "cities", so a test can attach its own first.
			if (step.usesSources() && step.asSourceStep().getSources().isEmpty()) {
				WCSVSource lookup = csvSource("cities", "UTF-8");
				lookup.setId("cities");
				step.asSourceStep().addSource(lookup);
			}
		}
		// born is parsed as dd.MM.yyyy to match the CSV, and that pattern then shows up in
		// generated code such as the CONVERT_TO_STRING row.
		job.getFormatTable().addFormattingProperty("born", WPrimitiveType.DATE, "format", "dd.MM.yyyy");
		// Formatting is registered before init, so init and the conversion see it.
		job.init();
		return job;
	}

	private static WStep step(String type, String... properties) {
		return JobTestSupport.step(type, null, properties);
	}

	private static List<MComponent> stepComponents(MSubgraph graph, int step) {
		// Matches the id prefix STAGE__1__STEP__<n>__. The trailing __ keeps step 1 from also
		// matching step 10.
		return graph.getPhases().get(0).getComponents().stream()
				.filter(c -> c.getId().startsWith("STAGE__1__STEP__" + step + "__")).collect(Collectors.toList());
	}

	/** The attributes of the step's components, as {@code name=value} lines. */
	private static String code(MSubgraph graph, int step) {
		// Because every attribute of the step's components is joined into one text, a fragment can
		// match in any of them.
		return stepComponents(graph, step).stream().flatMap(c -> c.getProperties().entrySet().stream())
				.map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
	}

	/** The user columns on the output of the step (or on the stage input for a step without components). */
	private static String columns(MSubgraph graph, int step) {
		// The first output edge of the first component whose name marks it as step-ending. A step
		// with no such component falls back to the subgraph input's first output edge.
		MEdge output = stepComponents(graph, step).stream().filter(c -> GraphModelUtils.isStepEndingComponent(c.getName()))
				.map(c -> c.getOutputEdges().get(0)).findFirst().orElse(graph.getSubgraphInput().getOutputEdges().get(0));
		return output.getMetadata().getFields().stream().filter(f -> !f.isInternal())
				.map(f -> f.getName() + ":" + type(output.getMetadata(), f.getName())).collect(Collectors.joining(" "));
	}

	private static String type(MMetadata metadata, String field) {
		// Wrangler type names are used here (age:integer), not the engine names that
		// ExcelAndConnectorJobTest compares (age:long).
		return WPrimitiveType.fromGraphType(metadata.getField(field).getType()).getName();
	}
}
