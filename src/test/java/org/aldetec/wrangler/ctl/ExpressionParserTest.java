/*
 * Tests ExpressionParser on formulas over a five-column input record. It checks the columns a
 * formula reads, through InputFieldFinder on the parse tree, and the result type from
 * autoDetectType. It also checks the exact text of the errors thrown for unknown columns, syntax
 * errors, bad calls and type mismatches.
 */
package org.aldetec.wrangler.ctl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.junit.jupiter.api.Test;

class ExpressionParserTest {

	/**
	 * Column order name, city, amount, qty, born; the expected column lists follow this order.
	 */
	private static MMetadata people() {
		List<MMetadataField> fields = new ArrayList<>(Arrays.asList(
				new MMetadataField("name", null, MMetadataFieldType.STRING),
				new MMetadataField("city", null, MMetadataFieldType.STRING),
				new MMetadataField("amount", null, MMetadataFieldType.DECIMAL),
				new MMetadataField("qty", null, MMetadataFieldType.LONG),
				new MMetadataField("born", null, MMetadataFieldType.DATE)));
		return new MMetadata(new MSubgraph("test"), "people", "people", null, "\n", ',', null, 0, null, fields);
	}

	private static List<String> columns(String formula) {
		MMetadata metadata = people();
		// The finder walks the tree from the parse result's start node.
		return InputFieldFinder.findUsedInputFields(ExpressionParser.parse(formula, metadata).getStart(), metadata);
	}

	private static MMetadataFieldType type(String formula) {
		MMetadata metadata = people();
		// No input column is named "result", so a formula of unknown type falls back to STRING.
		return ExpressionParser.parse(formula, metadata).autoDetectType("result", metadata);
	}

	private static String error(String formula) {
		// Fails the test if no AldetecRuntimeException is thrown.
		return assertThrows(AldetecRuntimeException.class, () -> type(formula)).getMessage();
	}

	@Test
	void formulaReadsItsColumnsInColumnOrder() {
		// city appears first in the formula, yet the list follows column order.
		assertEquals(Arrays.asList("name", "city"), columns("nvl($city, \"n/a\") + \" \" + upperCase($name)"));
		assertEquals(Arrays.asList("amount", "born"), columns("$amount * 1.5 > 100 && !isnull($born)"));
		// $qty and $in.0.qty name the same column, which is listed once.
		assertEquals(Arrays.asList("qty"), columns("iif($qty == 1, \"one\", \"many\") + $in.0.qty"));
		assertEquals(Arrays.asList(), columns("today()"));
	}

	@Test
	void formulaTypeFollowsOperatorsFunctionsAndLiterals() {
		assertEquals(MMetadataFieldType.STRING, type("upperCase($name) + \" \" + $city"));
		assertEquals(MMetadataFieldType.BOOLEAN, type("$amount * 1.5 > 100 && !isnull($born)"));
		assertEquals(MMetadataFieldType.STRING, type("iif($qty == 1, \"one\", \"many\")"));
		// The null branch takes the type of the other branch, DATE.
		assertEquals(MMetadataFieldType.DATE, type("isnull($born) ? null : dateAdd($born, 3, day)"));
		// Date-time literals are written without quotes.
		assertEquals(MMetadataFieldType.DATE, type("nvl($born, 2020-01-05 10:00:00)"));
		// integer literals count as long and 1.5 as decimal, so the result fits the Wrangler column types
		assertEquals(MMetadataFieldType.LONG, type("($qty + 2) * 3 % 4 - -5"));
		assertEquals(MMetadataFieldType.DECIMAL, type("$qty * 1.5"));
		assertEquals(MMetadataFieldType.DECIMAL, type("cast($qty, decimal) / 100"));
		// round of a decimal and length of an array element both count as long, so their sum is
		// LONG.
		assertEquals(MMetadataFieldType.LONG, type("length(split($name, '\\s+', 2)[0]) + round(abs($amount))"));
		// Covers an escaped quote inside single quotes, an escaped double quote and a block
		// comment.
		assertEquals(MMetadataFieldType.STRING, type("replace($name, '[\\d\\']', \"\\\"\") /* quotes */ + 'x'"));
		// a formula whose type is unknown takes the type of the same-named input column, else string
		assertEquals(MMetadataFieldType.STRING, type("null"));
	}

	@Test
	void wrongFormulaFailsWithAMessageSayingWhatIsWrong() {
		assertEquals("Column 'nope' does not exist in the input record 'people'", error("$nope + 1"));
		// "upperCase($name" has 15 characters, so end of input is reported at column 16, one past
		// the last; columns count from 1.
		assertEquals("Syntax error at line 1, column 16: expected ')' but found end of input", error("upperCase($name"));
		// The ';' is the 5th character of "\"a\" ; 5".
		assertEquals("Syntax error at line 1, column 5: expected end of the expression but found ';'", error("\"a\" ; 5"));
		assertEquals("Syntax error at line 1, column 1: unterminated string", error("'abc"));
		// An impossible date literal is rejected while parsing.
		assertEquals("Syntax error at line 1, column 1: invalid date 2020-02-30", error("2020-02-30"));
		assertEquals("Function 'frobnicate' does not exist", error("frobnicate($name)"));
		// Wrong argument counts name the expected signature.
		assertEquals("Function 'left' does not accept 1 argument(s); expected left(string, integer)", error("left($name)"));
		// A bare identifier that matches a column name suggests the $ form.
		assertEquals("Variable 'name' is not declared; for the column write $name", error("upperCase(name)"));
		assertEquals("There is no output record 0", error("$out.0.name"));
	}

	@Test
	void typeErrorsAreReportedWhenTheTypeIsDetected() {
		assertEquals("Function 'upperCase' cannot be called with arguments (long); expected upperCase(string)",
				error("upperCase($qty)"));
		assertEquals("Operator '+' is not defined for types date and long", error("$born + 1"));
		assertEquals("Operator '&&' needs a boolean operand, not string", error("$name && true"));
		// Only the start of the message is checked for mismatched ternary branches.
		assertTrue(error("$qty > 1 ? 1 : \"many\"").startsWith("Incompatible types long and string"));
		// Comparison operators also require matching operand types.
		assertEquals("Incompatible types long and string for operator '>'", error("$qty > \"abc\""));
	}
}
