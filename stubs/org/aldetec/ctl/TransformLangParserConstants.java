// Stand-in for the engine's CTL token-kind constants: literal kinds, operator kinds and type keywords,
// with the mapping from kinds and keywords to CTL types.
package org.aldetec.ctl;

import java.util.Map;

import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;

public interface TransformLangParserConstants {

	int INTEGER_LITERAL = 15;
	int LONG_LITERAL = 16;
	int DECIMAL_LITERAL = 17;
	int FLOATING_POINT_LITERAL = 20;
	int STRING_LITERAL = 22;
	int BOOLEAN_LITERAL = 23;
	int DATE_LITERAL = 24;
	int DATETIME_LITERAL = 25;
	int NULL_LITERAL = 26;

	int NOT = 42;
	int EQUAL = 43;
	int NON_EQUAL = 44;
	int LESS_THAN = 45;
	int LESS_THAN_EQUAL = 46;
	int GREATER_THAN = 47;
	int GREATER_THAN_EQUAL = 48;
	int MINUS = 49;
	int PLUS = 50;

	int BOOLEAN_VAR = 74;
	int DATE_VAR = 75;
	int DECIMAL_VAR = 76;
	int INT_VAR = 77;
	int LONG_VAR = 78;
	int DOUBLE_VAR = 79;
	int VARIANT_VAR = 80;
	int STRING_VAR = 81;
	int VOID_VAR = 82;

	/** Type keyword -> token kind. */
	Map<String, Integer> TYPE_KEYWORDS = Map.of("boolean", BOOLEAN_VAR, "date", DATE_VAR, "decimal", DECIMAL_VAR,
			"integer", INT_VAR, "long", LONG_VAR, "number", DOUBLE_VAR, "variant", VARIANT_VAR, "string", STRING_VAR,
			"void", VOID_VAR);

	String[] OPERATORS = { "!", "==", "!=", "<", "<=", ">", ">=", "-", "+" };

	/** Source text of operator kinds 42-50. */
	static String operatorImage(int kind) {
		return OPERATORS[kind - NOT];
	}

	static TLType keywordType(int kind) {
		switch (kind) {
		case BOOLEAN_VAR:
			return TLTypePrimitive.BOOLEAN;
		case DATE_VAR:
			return TLTypePrimitive.DATETIME;
		case DECIMAL_VAR:
			return TLTypePrimitive.DECIMAL;
		case INT_VAR:
			return TLTypePrimitive.INTEGER;
		case LONG_VAR:
			return TLTypePrimitive.LONG;
		case DOUBLE_VAR:
			return TLTypePrimitive.DOUBLE;
		case STRING_VAR:
			return TLTypePrimitive.STRING;
		case VOID_VAR:
			return TLType.VOID;
		default:
			return TLType.VARIANT;
		}
	}

	static TLType literalType(int kind, String image) {
		switch (kind) {
		case INTEGER_LITERAL:
			return TLTypePrimitive.INTEGER;
		case LONG_LITERAL:
			return TLTypePrimitive.LONG;
		case DECIMAL_LITERAL:
			return TLTypePrimitive.DECIMAL;
		case FLOATING_POINT_LITERAL:
			return image.endsWith("D") || image.endsWith("d") ? TLTypePrimitive.DECIMAL : TLTypePrimitive.DOUBLE;
		case STRING_LITERAL:
			return TLTypePrimitive.STRING;
		case BOOLEAN_LITERAL:
			return TLTypePrimitive.BOOLEAN;
		case DATE_LITERAL:
		case DATETIME_LITERAL:
			return TLTypePrimitive.DATETIME;
		default:
			return TLTypePrimitive.NULL;
		}
	}
}
