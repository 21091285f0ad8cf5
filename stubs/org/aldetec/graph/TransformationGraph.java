// Stand-in for the ETL engine's TransformationGraph: handed to the CTL parser and ASTBuilder, which read only its dictionary.
package org.aldetec.graph;

import org.aldetec.graph.dictionary.Dictionary;

public class TransformationGraph {

	private final Dictionary dictionary = new Dictionary();

	public Dictionary getDictionary() {
		return dictionary;
	}
}
