// Stand-in for the engine's CTL AST builder: binds field accesses to the input/output metadata (with types), record
// types to metadata by name (edges first, then the graph), members to record fields,
// identifiers to visible declarations, dictionary.name to declared entries and calls to declared or library functions;
// problems go to the reporter.
package org.aldetec.ctl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFDictionaryNode;
import org.aldetec.ctl.ASTnode.CLVFFieldAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFForStatement;
import org.aldetec.ctl.ASTnode.CLVFForeachStatement;
import org.aldetec.ctl.ASTnode.CLVFFunctionCall;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFIdentifier;
import org.aldetec.ctl.ASTnode.CLVFMemberAccessExpression;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.CLVFTryCatchStatement;
import org.aldetec.ctl.ASTnode.CLVFType;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.data.TLTypePrimitive;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class ASTBuilder {

	private final TransformationGraph graph;
	private final DataRecordMetadata[] in;
	private final DataRecordMetadata[] out;
	private final Map<String, List<CLVFFunctionDeclaration>> declaredFunctions;
	private final ProblemReporter reporter;

	/** Variables visible in a block, chained to the enclosing scope. */
	private static class Scope {
		final Scope parent;
		final Map<String, CLVFVariableDeclaration> variables = new HashMap<>();

		Scope(Scope parent) {
			this.parent = parent;
		}

		CLVFVariableDeclaration find(String name) {
			CLVFVariableDeclaration declaration = variables.get(name);
			return declaration != null || parent == null ? declaration : parent.find(name);
		}
	}

	public ASTBuilder(TransformationGraph graph, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata,
			Map<String, List<CLVFFunctionDeclaration>> declaredFunctions, ProblemReporter problemReporter, TLContext context) {
		this.graph = graph;
		this.in = inputMetadata;
		this.out = outputMetadata;
		this.declaredFunctions = declaredFunctions;
		this.reporter = problemReporter;
	}

	public void resolveAST(CLVFStart start) {
		Scope globals = new Scope(null);
		for (int i = 0; i < start.jjtGetNumChildren(); i++) {
			if (start.jjtGetChild(i) instanceof CLVFVariableDeclaration) {
				CLVFVariableDeclaration declaration = (CLVFVariableDeclaration) start.jjtGetChild(i);
				globals.variables.put(declaration.getName(), declaration);
			}
		}
		resolveChildren(start, globals);
	}

	public void resolveAST(CLVFStartExpression start) {
		resolveChildren(start, new Scope(null));
	}

	private void resolveChildren(Node node, Scope scope) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			resolve((SimpleNode) node.jjtGetChild(i), scope);
		}
	}

	private void resolve(SimpleNode node, Scope scope) {
		if (node instanceof CLVFFunctionDeclaration || node instanceof CLVFBlock || node instanceof CLVFForStatement
				|| node instanceof CLVFForeachStatement) {
			resolveChildren(node, new Scope(scope));
		} else if (node instanceof CLVFTryCatchStatement) {
			resolve((SimpleNode) node.jjtGetChild(0), scope);
			Scope catchScope = new Scope(scope);
			resolve((SimpleNode) node.jjtGetChild(1), catchScope);
			resolve((SimpleNode) node.jjtGetChild(2), catchScope);
		} else if (node instanceof CLVFVariableDeclaration) {
			CLVFVariableDeclaration declaration = (CLVFVariableDeclaration) node;
			resolveChildren(node, scope);
			declaration.setType(((CLVFType) node.jjtGetChild(0)).getType());
			if (scope.parent != null && scope.variables.containsKey(declaration.getName())) {
				error(node, "Variable '" + declaration.getName() + "' is already declared");
			}
			scope.variables.put(declaration.getName(), declaration);
		} else if (node instanceof CLVFType) {
			resolveType((CLVFType) node);
		} else if (node instanceof CLVFIdentifier) {
			CLVFIdentifier identifier = (CLVFIdentifier) node;
			CLVFVariableDeclaration declaration = identifier.getVariable() != null ? identifier.getVariable()
					: scope.find(identifier.getName());
			if (declaration == null) {
				boolean column = in != null && in.length > 0 && in[0] != null && in[0].getField(identifier.getName()) != null;
				error(node, "Variable '" + identifier.getName() + "' is not declared"
						+ (column ? "; for the column write $" + identifier.getName() : ""));
			} else {
				identifier.setVariable(declaration);
				identifier.setType(declaration.getType());
			}
		} else if (node instanceof CLVFFunctionCall) {
			resolveCall((CLVFFunctionCall) node);
			resolveChildren(node, scope);
		} else if (node instanceof CLVFFieldAccessExpression) {
			resolveField((CLVFFieldAccessExpression) node);
		} else if (node instanceof CLVFDictionaryNode) {
			resolveDictionary((CLVFDictionaryNode) node);
		} else if (node instanceof CLVFMemberAccessExpression) {
			resolveChildren(node, scope);
			resolveMember((CLVFMemberAccessExpression) node);
		} else {
			resolveChildren(node, scope);
		}
	}

	private void resolveType(CLVFType type) {
		String name = type.getMetadataName();
		if (name == null || type.getType().getMetadata() != null) {
			return;
		}
		for (DataRecordMetadata[] records : new DataRecordMetadata[][] { in, out }) {
			for (int i = 0; records != null && i < records.length; i++) {
				if (records[i] != null && name.equals(records[i].getName())) {
					type.setType(TLType.forRecord(records[i]));
					return;
				}
			}
		}
		DataRecordMetadata record = graph != null ? graph.getDataRecordMetadataByName(name) : null;
		if (record != null) {
			type.setType(TLType.forRecord(record));
		} else {
			error(type, "Unknown type '" + name + "'");
		}
	}

	/** record.name gets the field's type, record.* and the record itself the record's type. */
	private void resolveMember(CLVFMemberAccessExpression member) {
		TLType recordType = ((SimpleNode) member.jjtGetChild(0)).getType();
		DataRecordMetadata record = recordType != null ? recordType.getMetadata() : null;
		if (record == null) {
			return;
		}
		if (member.getName() == null) {
			member.setType(recordType);
		} else if (record.getField(member.getName()) == null) {
			error(member, "Column '" + member.getName() + "' does not exist in the record '" + record.getName() + "'");
		} else {
			member.setType(TLTypePrimitive.fromCloverType(record.getField(member.getName())));
		}
	}

	private void resolveCall(CLVFFunctionCall call) {
		String name = call.getName();
		int count = call.jjtGetChild(0).jjtGetNumChildren();
		List<CLVFFunctionDeclaration> declared = declaredFunctions != null ? declaredFunctions.get(name) : null;
		if (declared != null) {
			for (CLVFFunctionDeclaration function : declared) {
				if (function.jjtGetChild(1).jjtGetNumChildren() == count) {
					return;
				}
			}
			error(call, "Function '" + name + "' is not declared with " + count + " argument(s)");
			return;
		}
		List<TLFunctionDescriptor> library = TLFunctionPluginRepository.getAllFunctions().get(name);
		if (library == null) {
			error(call, "Function '" + name + "' does not exist");
		} else if (library.stream().noneMatch(f -> f.acceptsArgumentCount(count))) {
			error(call, "Function '" + name + "' does not accept " + count + " argument(s); expected "
					+ library.stream().map(Object::toString).reduce((a, b) -> a + " or " + b).get());
		}
	}

	private void resolveField(CLVFFieldAccessExpression field) {
		DataRecordMetadata[] records = field.isOutput() ? out : in;
		String side = field.isOutput() ? "output" : "input";
		int id = field.getRecordId();
		if (records == null || id < 0 || id >= records.length || records[id] == null) {
			error(field, "There is no " + side + " record " + id);
			return;
		}
		DataRecordMetadata record = records[id];
		String name = field.getFieldName();
		if (name == null) {
			field.setType(TLType.forRecord(record));
			return;
		}
		DataFieldMetadata metadata = record.getField(name);
		if (metadata == null) {
			error(field, "Column '" + name + "' does not exist in the " + side + " record '" + record.getName() + "'");
		} else {
			field.setType(TLTypePrimitive.fromCloverType(metadata));
		}
	}

	/** Types dictionary.name by the declared entry: map entries have string keys. */
	private void resolveDictionary(CLVFDictionaryNode node) {
		Dictionary dictionary = graph != null ? graph.getDictionary() : null;
		String name = node.getName();
		if (dictionary == null || !dictionary.hasEntry(name)) {
			error(node, "Dictionary entry '" + name + "' is not declared");
			return;
		}
		String type = dictionary.getType(name);
		TLType content = keywordType(dictionary.getContentType(name));
		node.setType("map".equals(type) ? TLType.createMap(TLTypePrimitive.STRING, content)
				: "list".equals(type) ? TLType.createList(content) : keywordType(type));
	}

	private static TLType keywordType(String keyword) {
		return keyword == null ? TLType.VARIANT
				: TransformLangParserConstants.keywordType(TransformLangParserConstants.TYPE_KEYWORDS.getOrDefault(keyword, 0));
	}

	private void error(SimpleNode node, String message) {
		reporter.error(node.getLine(), node.getColumn(), node.getLine(), node.getColumn() + 1, message, null);
	}
}
