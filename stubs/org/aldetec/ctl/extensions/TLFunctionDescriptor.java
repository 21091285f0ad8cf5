// Stand-in for the engine's CTL library function descriptor: name, parameter kinds (optional and variadic ones
// included) and the return type, which may depend on the argument types (generic parameters).
package org.aldetec.ctl.extensions;

import java.util.List;

import org.aldetec.ctl.TransformLangParserConstants;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;

/**
 * Parameter kinds: a type keyword (numeric ones accept narrower numbers), {@code any}, {@code num} (any number),
 * {@code list}, {@code map}, {@code record}, {@code exc} (the catch variable), {@code unit} (day, month, ...) and the
 * generics {@code T} (any) and {@code N} (numeric), whose unified type can be returned.
 */
public class TLFunctionDescriptor {

	private final String name;
	private final String[] params;
	private final int minArgs;
	private final boolean varArgs;
	private final String returnType;

	/** @param spec {@code name(param, optionalParam?, variadicParam...):returnType} */
	public TLFunctionDescriptor(String spec) {
		int open = spec.indexOf('(');
		int close = spec.lastIndexOf(')');
		name = spec.substring(0, open);
		String list = spec.substring(open + 1, close).replace(" ", "");
		params = list.isEmpty() ? new String[0] : list.split(",");
		int required = 0;
		boolean variadic = false;
		for (int i = 0; i < params.length; i++) {
			if (params[i].endsWith("...")) {
				variadic = true;
				params[i] = params[i].substring(0, params[i].length() - 3);
			} else if (params[i].endsWith("?")) {
				params[i] = params[i].substring(0, params[i].length() - 1);
			} else {
				required = i + 1;
			}
		}
		minArgs = required;
		varArgs = variadic;
		returnType = spec.substring(close + 2);
	}

	public String getName() {
		return name;
	}

	public boolean acceptsArgumentCount(int count) {
		return count >= minArgs && (varArgs || count <= params.length);
	}

	/** Unknown (null), null-literal and variant arguments are accepted everywhere. */
	public boolean isApplicable(List<TLType> args) {
		if (!acceptsArgumentCount(args.size())) {
			return false;
		}
		for (int i = 0; i < args.size(); i++) {
			if (!accepts(param(i), args.get(i))) {
				return false;
			}
		}
		return unify("T", args) != MISMATCH && unify("N", args) != MISMATCH;
	}

	/** The return type for the given (applicable) argument types; null when it depends on unknown arguments. */
	public TLType getReturnType(List<TLType> args) {
		if (returnType.equals("T") || returnType.equals("N")) {
			return unify(returnType, args);
		} else if (returnType.startsWith("map[")) {
			String[] types = returnType.substring(4, returnType.length() - 1).split(",");
			return TLType.createMap(keywordType(types[0]), keywordType(types[1]));
		} else if (returnType.endsWith("[]")) {
			return TLType.createList(keywordType(returnType.substring(0, returnType.length() - 2)));
		}
		return keywordType(returnType);
	}

	private String param(int i) {
		return params[Math.min(i, params.length - 1)];
	}

	private static final TLType MISMATCH = TLType.createList(null);

	private TLType unify(String generic, List<TLType> args) {
		TLType result = null;
		for (int i = 0; i < args.size(); i++) {
			TLType t = args.get(i);
			if (!param(i).equals(generic) || t == null || t.isNull()) {
				continue;
			}
			result = result == null ? t : commonType(result, t);
			if (result == null) {
				return MISMATCH;
			}
		}
		return result;
	}

	/** The common type of two types: equal types, or the wider of two numbers; null if they have none. */
	public static TLType commonType(TLType a, TLType b) {
		if (a.equals(b) || b.isVariant()) {
			return a;
		} else if (a.isVariant()) {
			return b;
		} else if (a.isNumeric() && b.isNumeric()) {
			return rank(a) >= rank(b) ? a : b;
		}
		return null;
	}

	private static int rank(TLType t) {
		return t.isInteger() ? 0 : t.isLong() ? 1 : t.isDouble() ? 2 : 3;
	}

	private static boolean accepts(String param, TLType arg) {
		if (arg == null || arg.isNull() || arg.isVariant()) {
			return true;
		}
		switch (param) {
		case "any":
		case "T":
		case "variant":
			return true;
		case "N":
		case "num":
			return arg.isNumeric();
		case "list":
			return arg.isList();
		case "map":
			return arg.isMap();
		case "record":
			return arg.isRecord();
		case "exc":
			return arg == TLType.CTL_EXCEPTION_RECORD;
		case "unit":
			return arg == TLType.UNIT;
		case "integer":
		case "long":
		case "number":
		case "decimal":
			return arg.isNumeric() && rank(arg) <= rank(keywordType(param));
		default:
			return arg.equals(keywordType(param));
		}
	}

	private static TLType keywordType(String keyword) {
		return TransformLangParserConstants.keywordType(TransformLangParserConstants.TYPE_KEYWORDS.getOrDefault(keyword, 0));
	}

	@Override
	public String toString() {
		return name + "(" + String.join(", ", params) + (varArgs ? "..." : "") + ")";
	}
}
