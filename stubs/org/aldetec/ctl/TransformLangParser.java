// Stand-in for the engine's CTL parser: a hand-written tokenizer and recursive-descent parser for whole programs
// (Start: global declarations and functions) and single expressions (StartExpression), building CLVF* trees.
package org.aldetec.ctl;

import java.io.IOException;
import java.io.Reader;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.ctl.ASTnode.*;
import org.aldetec.ctl.data.DateFieldEnum;
import org.aldetec.ctl.data.TLType;
import org.aldetec.graph.TransformationGraph;

public class TransformLangParser implements TransformLangParserConstants {

	private static final Pattern DATETIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2}(\\.\\d{1,3})?)?");
	private static final String[] OPS = { "==", "!=", "<=", ">=", "&&", "||", "->", "(", ")", "{", "}", "[", "]", ",", ";",
			".", "?", ":", "=", "<", ">", "+", "-", "*", "/", "%", "!" };
	private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("function", "if", "else", "try", "catch",
			"return", "true", "false", "null", "cast", "map", "CTLException", "ALL", "SKIP", "for", "foreach", "dictionary"));
	private static final String EXCEPTION_TYPE = "CTLException";

	static {
		RESERVED.addAll(TYPE_KEYWORDS.keySet());
		for (DateFieldEnum unit : DateFieldEnum.values()) {
			RESERVED.add(unit.name().toLowerCase());
		}
	}

	private enum Kind {
		IDENT, NUMBER, STRING, DATETIME, FIELD, OP, EOF
	}

	private static class Token {
		Kind kind;
		String text;
		int literalKind;
		int line;
		int column;
		String discriminator;
		int recordId;
		boolean wildcard;
	}

	private final Reader reader;
	private final Map<String, List<CLVFFunctionDeclaration>> functions = new LinkedHashMap<>();
	private List<Token> tokens;
	private int p;

	public TransformLangParser(TransformationGraph graph, ProblemReporter problemReporter, Reader reader, String charset,
			TLContext context) {
		this.reader = reader;
	}

	public Map<String, List<CLVFFunctionDeclaration>> getFunctions() {
		return functions;
	}

	public CLVFStart Start() throws ParseException {
		tokenize();
		CLVFStart start = new CLVFStart();
		start.setPosition(1, 1);
		while (cur().kind != Kind.EOF) {
			if (isWord("function")) {
				start.addChild(functionDeclaration());
			} else if (isDeclarationStart()) {
				start.addChild(variableDeclaration());
				expect(";");
			} else {
				throw error("a global variable declaration or a function");
			}
		}
		return start;
	}

	public CLVFStartExpression StartExpression() throws ParseException {
		tokenize();
		CLVFStartExpression start = new CLVFStartExpression();
		start.setPosition(1, 1);
		start.addChild(expression());
		if (cur().kind != Kind.EOF) {
			throw error("end of the expression");
		}
		return start;
	}

	// ---- declarations and statements

	private CLVFFunctionDeclaration functionDeclaration() throws ParseException {
		CLVFFunctionDeclaration function = at(new CLVFFunctionDeclaration(), next());
		function.addChild(type());
		function.setName(identifier());
		CLVFParameters params = at(new CLVFParameters(), expect("("));
		if (!is(")")) {
			do {
				CLVFVariableDeclaration param = at(new CLVFVariableDeclaration(), cur());
				CLVFType type = type();
				param.addChild(type);
				param.setType(type.getType());
				param.setName(identifier());
				params.addChild(param);
			} while (accept(","));
		}
		expect(")");
		function.addChild(params);
		function.addChild(block());
		functions.computeIfAbsent(function.getName(), k -> new ArrayList<>()).add(function);
		return function;
	}

	private CLVFType type() throws ParseException {
		Token t = cur();
		TLType type;
		String metadataName = null;
		if (t.kind != Kind.IDENT) {
			throw error("a type");
		}
		p++;
		if (TYPE_KEYWORDS.containsKey(t.text)) {
			type = TransformLangParserConstants.keywordType(TYPE_KEYWORDS.get(t.text));
		} else if (t.text.equals("map")) {
			expect("[");
			TLType key = type().getType();
			expect(",");
			TLType value = type().getType();
			expect("]");
			type = TLType.createMap(key, value);
		} else if (t.text.equals(EXCEPTION_TYPE)) {
			type = TLType.CTL_EXCEPTION_RECORD;
		} else if (!RESERVED.contains(t.text)) {
			type = TLType.RECORD;
			metadataName = t.text;
		} else {
			p--;
			throw error("a type");
		}
		while (is("[") && peek(1).text.equals("]")) {
			p += 2;
			type = TLType.createList(type);
		}
		CLVFType node = at(new CLVFType(type), t);
		node.setMetadataName(metadataName);
		return node;
	}

	private boolean isDeclarationStart() {
		Token t = cur();
		if (t.kind != Kind.IDENT) {
			return false;
		}
		Token n = peek(1);
		return TYPE_KEYWORDS.containsKey(t.text) || t.text.equals(EXCEPTION_TYPE)
				|| (t.text.equals("map") && n.text.equals("["))
				|| (!RESERVED.contains(t.text) && n.kind == Kind.IDENT);
	}

	private CLVFVariableDeclaration variableDeclaration() throws ParseException {
		CLVFVariableDeclaration declaration = at(new CLVFVariableDeclaration(), cur());
		CLVFType type = type();
		declaration.addChild(type);
		declaration.setType(type.getType());
		declaration.setName(identifier());
		if (accept("=")) {
			declaration.addChild(expression());
		}
		return declaration;
	}

	private CLVFBlock block() throws ParseException {
		CLVFBlock block = at(new CLVFBlock(), expect("{"));
		while (!accept("}")) {
			block.addChild(statement());
		}
		return block;
	}

	private SimpleNode statement() throws ParseException {
		Token t = cur();
		if (is("{")) {
			return block();
		} else if (isWord("if")) {
			p++;
			CLVFIfStatement statement = at(new CLVFIfStatement(), t);
			expect("(");
			statement.addChild(expression());
			expect(")");
			statement.addChild(statement());
			if (isWord("else")) {
				p++;
				statement.addChild(statement());
			}
			return statement;
		} else if (isWord("try")) {
			p++;
			CLVFTryCatchStatement statement = at(new CLVFTryCatchStatement(), t);
			statement.addChild(block());
			if (!isWord("catch")) {
				throw error("'catch'");
			}
			p++;
			expect("(");
			statement.addChild(variableDeclaration());
			expect(")");
			statement.addChild(block());
			return statement;
		} else if (isWord("return")) {
			p++;
			CLVFReturnStatement statement = at(new CLVFReturnStatement(), t);
			if (!is(";")) {
				statement.addChild(expression());
			}
			expect(";");
			return statement;
		} else if (isWord("for")) {
			p++;
			CLVFForStatement loop = at(new CLVFForStatement(), t);
			expect("(");
			loop.addChild(isDeclarationStart() ? variableDeclaration() : expressionStatement());
			expect(";");
			loop.addChild(expression());
			expect(";");
			loop.addChild(expressionStatement());
			expect(")");
			loop.addChild(statement());
			return loop;
		} else if (isWord("foreach")) {
			p++;
			CLVFForeachStatement loop = at(new CLVFForeachStatement(), t);
			expect("(");
			loop.addChild(variableDeclaration());
			expect(":");
			loop.addChild(expression());
			expect(")");
			loop.addChild(statement());
			return loop;
		} else if (isDeclarationStart()) {
			CLVFVariableDeclaration declaration = variableDeclaration();
			expect(";");
			return declaration;
		}
		SimpleNode expression = expressionStatement();
		expect(";");
		return expression;
	}

	/** An expression or an assignment, without the closing ';'. */
	private SimpleNode expressionStatement() throws ParseException {
		SimpleNode expression = expression();
		if (is("=")) {
			if (!(expression instanceof CLVFFieldAccessExpression || expression instanceof CLVFIdentifier
					|| expression instanceof CLVFArrayAccessExpression || expression instanceof CLVFMemberAccessExpression
					|| expression instanceof CLVFDictionaryNode)) {
				throw error("';' (the left side of '=' is not assignable)");
			}
			CLVFAssignment assignment = at(new CLVFAssignment(), next());
			assignment.addChild(expression);
			assignment.addChild(expression());
			expression = assignment;
		}
		return expression;
	}

	// ---- expressions, lowest precedence first

	private SimpleNode expression() throws ParseException {
		SimpleNode condition = binary(0);
		if (is("?")) {
			CLVFConditionalExpression conditional = at(new CLVFConditionalExpression(), next());
			conditional.addChild(condition);
			conditional.addChild(expression());
			expect(":");
			conditional.addChild(expression());
			return conditional;
		}
		return condition;
	}

	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", "<=", ">", ">=" }, { "+", "-" },
			{ "*", "/", "%" } };

	private SimpleNode binary(int level) throws ParseException {
		if (level == LEVELS.length) {
			return unary();
		}
		SimpleNode left = binary(level + 1);
		while (cur().kind == Kind.OP && Arrays.asList(LEVELS[level]).contains(cur().text)) {
			Token op = next();
			SimpleNode node = at(binaryNode(op.text), op);
			node.addChild(left);
			node.addChild(binary(level + 1));
			left = node;
		}
		return left;
	}

	private static SimpleNode binaryNode(String op) {
		switch (op) {
		case "||":
			return new CLVFOr();
		case "&&":
			return new CLVFAnd();
		case "+":
			return new CLVFAddNode();
		case "-":
			return new CLVFSubNode();
		case "*":
			return new CLVFMulNode();
		case "/":
			return new CLVFDivNode();
		case "%":
			return new CLVFModNode();
		default:
			CLVFComparison comparison = new CLVFComparison();
			comparison.setOperator(NOT + Arrays.asList(OPERATORS).indexOf(op));
			return comparison;
		}
	}

	private SimpleNode unary() throws ParseException {
		Token t = cur();
		if (is("!") || is("-") || is("+")) {
			p++;
			SimpleNode operand = unary();
			if (t.text.equals("-") && operand instanceof CLVFLiteral && isNumber((CLVFLiteral) operand)) {
				CLVFLiteral literal = (CLVFLiteral) operand;
				literal.setValue(literal.getTokenKind(), "-" + literal.getValueImage());
				literal.setPosition(t.line, t.column);
				return literal;
			}
			CLVFUnaryNonStatement node = at(new CLVFUnaryNonStatement(), t);
			node.setOperator(t.text.equals("!") ? NOT : t.text.equals("-") ? MINUS : PLUS);
			node.addChild(operand);
			return node;
		}
		return postfix();
	}

	private static boolean isNumber(CLVFLiteral literal) {
		int kind = literal.getTokenKind();
		return (kind == INTEGER_LITERAL || kind == LONG_LITERAL || kind == DECIMAL_LITERAL || kind == FLOATING_POINT_LITERAL)
				&& !literal.getValueImage().startsWith("-");
	}

	private SimpleNode postfix() throws ParseException {
		SimpleNode node = primary();
		while (true) {
			Token t = cur();
			if (accept("[")) {
				CLVFArrayAccessExpression access = at(new CLVFArrayAccessExpression(), t);
				access.addChild(node);
				access.addChild(expression());
				expect("]");
				node = access;
			} else if (accept(".")) {
				CLVFMemberAccessExpression member = at(new CLVFMemberAccessExpression(), t);
				if (accept("*")) {
					member.setWildcard(true);
				} else if (cur().kind == Kind.IDENT) {
					member.setName(next().text);
				} else {
					throw error("a field name or '*'");
				}
				member.addChild(node);
				node = member;
			} else {
				return node;
			}
		}
	}

	private SimpleNode primary() throws ParseException {
		Token t = cur();
		switch (t.kind) {
		case NUMBER:
		case STRING:
		case DATETIME:
			p++;
			return literal(t, t.literalKind, t.text);
		case FIELD:
			p++;
			CLVFFieldAccessExpression field = at(new CLVFFieldAccessExpression(), t);
			field.setDiscriminator(t.discriminator);
			field.setOutput(t.discriminator.equals("out"));
			field.setRecordId(t.recordId);
			field.setWildcard(t.wildcard);
			field.setFieldName(t.text);
			return field;
		case OP:
			if (accept("(")) {
				SimpleNode inner = expression();
				expect(")");
				return inner;
			} else if (accept("[")) {
				CLVFListOfLiterals list = at(new CLVFListOfLiterals(), t);
				if (!accept("]")) {
					do {
						list.addChild(expression());
					} while (accept(","));
					expect("]");
				}
				return list;
			} else if (accept("{")) {
				CLVFListOfLiterals map = at(new CLVFListOfLiterals(), t);
				map.setMap(true);
				if (!accept("}")) {
					do {
						map.addChild(expression());
						expect("->");
						map.addChild(expression());
					} while (accept(","));
					expect("}");
				}
				return map;
			}
			break;
		case IDENT:
			p++;
			switch (t.text) {
			case "true":
			case "false":
				return literal(t, BOOLEAN_LITERAL, t.text);
			case "null":
				return literal(t, NULL_LITERAL, t.text);
			case "ALL":
			case "SKIP":
				return literal(t, INTEGER_LITERAL, t.text);
			case "cast":
				CLVFCastFunction cast = at(new CLVFCastFunction(), t);
				expect("(");
				cast.addChild(expression());
				expect(",");
				Token typeToken = cur();
				if (typeToken.kind != Kind.IDENT || !TYPE_KEYWORDS.containsKey(typeToken.text)) {
					throw error("a type name");
				}
				p++;
				cast.addChild(at(new CLVFVariableTypeLiteral(TYPE_KEYWORDS.get(typeToken.text)), typeToken));
				expect(")");
				return cast;
			case "dictionary":
				expect(".");
				return at(new CLVFDictionaryNode(identifier()), t);
			default:
			}
			if (is("(")) {
				if (RESERVED.contains(t.text)) {
					p--;
					throw error("an expression");
				}
				CLVFFunctionCall call = at(new CLVFFunctionCall(), t);
				call.setName(t.text);
				CLVFArguments arguments = at(new CLVFArguments(), next());
				if (!accept(")")) {
					do {
						arguments.addChild(expression());
					} while (accept(","));
					expect(")");
				}
				call.addChild(arguments);
				return call;
			}
			if (t.text.equals(t.text.toLowerCase()) && RESERVED.contains(t.text)) {
				for (DateFieldEnum unit : DateFieldEnum.values()) {
					if (unit.name().equalsIgnoreCase(t.text)) {
						return at(new CLVFDateField(unit), t);
					}
				}
			}
			if (!RESERVED.contains(t.text)) {
				return at(new CLVFIdentifier(t.text), t);
			}
			p--;
			break;
		default:
		}
		throw error("an expression");
	}

	private static CLVFLiteral literal(Token t, int kind, String image) {
		CLVFLiteral literal = at(new CLVFLiteral(), t);
		literal.setValue(kind, image);
		return literal;
	}

	// ---- token helpers

	private static <N extends SimpleNode> N at(N node, Token t) {
		node.setPosition(t.line, t.column);
		return node;
	}

	private Token cur() {
		return tokens.get(p);
	}

	private Token peek(int offset) {
		return tokens.get(Math.min(p + offset, tokens.size() - 1));
	}

	private Token next() {
		return tokens.get(p < tokens.size() - 1 ? p++ : p);
	}

	private boolean is(String op) {
		return cur().kind == Kind.OP && cur().text.equals(op);
	}

	private boolean isWord(String word) {
		return cur().kind == Kind.IDENT && cur().text.equals(word);
	}

	private boolean accept(String op) {
		if (is(op)) {
			p++;
			return true;
		}
		return false;
	}

	private Token expect(String op) throws ParseException {
		if (!is(op)) {
			throw error("'" + op + "'");
		}
		return next();
	}

	private String identifier() throws ParseException {
		if (cur().kind != Kind.IDENT || RESERVED.contains(cur().text)) {
			throw error("a name");
		}
		return next().text;
	}

	private ParseException error(String expected) {
		Token t = cur();
		String found = t.kind == Kind.EOF ? "end of input"
				: t.kind == Kind.STRING ? "string \"" + t.text + "\""
				: t.kind == Kind.FIELD ? "field access" : "'" + t.text + "'";
		return error(t.line, t.column, "expected " + expected + " but found " + found);
	}

	private static ParseException error(int line, int column, String message) {
		return new ParseException("Syntax error at line " + line + ", column " + column + ": " + message);
	}

	// ---- tokenizer

	private void tokenize() throws ParseException {
		String s;
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0;) {
				sb.append(buffer, 0, n);
			}
			s = sb.toString();
		} catch (IOException e) {
			throw new ParseException("Cannot read CTL code: " + e.getMessage());
		}
		tokens = new ArrayList<>();
		p = 0;
		int i = 0;
		int line = 1;
		int lineStart = 0;
		Matcher datetime = DATETIME.matcher(s);
		while (true) {
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c == '\n') {
					line++;
					lineStart = i + 1;
				} else if (s.startsWith("//", i)) {
					i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
					continue;
				} else if (s.startsWith("/*", i)) {
					int end = s.indexOf("*/", i + 2);
					if (end < 0) {
						throw error(line, i - lineStart + 1, "unterminated comment");
					}
					for (int k = i; k < end; k++) {
						if (s.charAt(k) == '\n') {
							line++;
							lineStart = k + 1;
						}
					}
					i = end + 2;
					continue;
				} else if (!Character.isWhitespace(c)) {
					break;
				}
				i++;
			}
			Token t = new Token();
			t.line = line;
			t.column = i - lineStart + 1;
			tokens.add(t);
			if (i >= s.length()) {
				t.kind = Kind.EOF;
				t.text = "";
				return;
			}
			char c = s.charAt(i);
			int start = i;
			if (isIdentStart(c)) {
				i = identEnd(s, i);
				t.kind = Kind.IDENT;
			} else if (Character.isDigit(c) && datetime.region(i, s.length()).lookingAt()
					&& !isIdentPart(charAt(s, datetime.end()))) {
				t.kind = Kind.DATETIME;
				t.literalKind = datetime.group(1) == null ? DATE_LITERAL : DATETIME_LITERAL;
				i = datetime.end();
				try {
					LocalDate.parse(s.substring(start, start + 10));
					if (datetime.group(1) != null) {
						LocalTime.parse(datetime.group(1).trim());
					}
				} catch (DateTimeParseException e) {
					throw error(t.line, t.column, "invalid date " + s.substring(start, i));
				}
			} else if (Character.isDigit(c) || (c == '.' && Character.isDigit(charAt(s, i + 1)))) {
				t.kind = Kind.NUMBER;
				i = number(s, i, t);
			} else if (c == '"' || c == '\'') {
				t.kind = Kind.STRING;
				t.literalKind = STRING_LITERAL;
				StringBuilder sb = new StringBuilder();
				i = string(s, i, sb, t);
				t.text = sb.toString();
				continue;
			} else if (c == '$') {
				t.kind = Kind.FIELD;
				i = field(s, i, t);
				continue;
			} else {
				t.kind = Kind.OP;
				for (String op : OPS) {
					if (s.startsWith(op, i)) {
						i += op.length();
						break;
					}
				}
				if (i == start) {
					throw error(t.line, t.column, "unexpected character '" + c + "'");
				}
			}
			t.text = s.substring(start, i);
		}
	}

	private static int number(String s, int i, Token t) {
		boolean floating = false;
		while (Character.isDigit(charAt(s, i))) {
			i++;
		}
		char afterDot = charAt(s, i + 1);
		if (charAt(s, i) == '.' && (Character.isDigit(afterDot)
				|| ((afterDot == 'D' || afterDot == 'd') && !isIdentPart(charAt(s, i + 2))))) {
			floating = true;
			i++;
			while (Character.isDigit(charAt(s, i))) {
				i++;
			}
		}
		char e = charAt(s, i);
		int sign = charAt(s, i + 1) == '+' || charAt(s, i + 1) == '-' ? 1 : 0;
		if ((e == 'e' || e == 'E') && Character.isDigit(charAt(s, i + 1 + sign))) {
			floating = true;
			i += 1 + sign;
			while (Character.isDigit(charAt(s, i))) {
				i++;
			}
		}
		char suffix = charAt(s, i);
		if (!floating && (suffix == 'L' || suffix == 'l')) {
			t.literalKind = LONG_LITERAL;
			i++;
		} else if (suffix == 'D' || suffix == 'd') {
			t.literalKind = floating ? FLOATING_POINT_LITERAL : DECIMAL_LITERAL;
			i++;
		} else {
			t.literalKind = floating ? FLOATING_POINT_LITERAL : INTEGER_LITERAL;
		}
		return i;
	}

	/** Decodes a string literal: "..." with backslash escapes; '...' where only \' is an escape. */
	private static int string(String s, int i, StringBuilder sb, Token t) throws ParseException {
		char quote = s.charAt(i++);
		while (true) {
			char c = charAt(s, i);
			if (c == quote) {
				return i + 1;
			} else if (c == 0 && i >= s.length() || c == '\n') {
				throw error(t.line, t.column, "unterminated string");
			} else if (c == '\\') {
				char n = charAt(s, i + 1);
				i += 2;
				if (quote == '\'') {
					sb.append(n == '\'' ? "'" : "\\" + n);
					continue;
				}
				int index = "\\\"'nrtbf".indexOf(n);
				if (n == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else if (index >= 0) {
					sb.append("\\\"'\n\r\t\b\f".charAt(index));
				} else {
					throw error(t.line, t.column, "invalid escape sequence '\\" + n + "' in string");
				}
			} else {
				sb.append(c);
				i++;
			}
		}
	}

	/** $name, $in.0, $in.0.name, $in.0.* (also $out). */
	private static int field(String s, int i, Token t) throws ParseException {
		if (!isIdentStart(charAt(s, i + 1))) {
			throw error(t.line, t.column, "expected a field name after '$'");
		}
		int end = identEnd(s, i + 1);
		String name = s.substring(i + 1, end);
		t.discriminator = "in";
		if ((name.equals("in") || name.equals("out")) && charAt(s, end) == '.' && Character.isDigit(charAt(s, end + 1))) {
			t.discriminator = name;
			int idEnd = end + 1;
			while (Character.isDigit(charAt(s, idEnd))) {
				idEnd++;
			}
			t.recordId = Integer.parseInt(s.substring(end + 1, idEnd));
			name = null;
			end = idEnd;
			if (charAt(s, end) == '.' && charAt(s, end + 1) == '*') {
				t.wildcard = true;
				end += 2;
			} else if (charAt(s, end) == '.' && isIdentStart(charAt(s, end + 1))) {
				int nameEnd = identEnd(s, end + 1);
				name = s.substring(end + 1, nameEnd);
				end = nameEnd;
			}
		}
		t.text = name;
		return end;
	}

	private static char charAt(String s, int i) {
		return i < s.length() ? s.charAt(i) : 0;
	}

	private static boolean isIdentStart(char c) {
		return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isIdentPart(char c) {
		return isIdentStart(c) || (c >= '0' && c <= '9');
	}

	private static int identEnd(String s, int i) {
		while (isIdentPart(charAt(s, i))) {
			i++;
		}
		return i;
	}
}
