// Stand-in for the ETL engine's TransformationGraph: handed to the CTL parser and AST builder; holds the graph's
// record metadata by name, which CTL record types (e.g. in merged mapping transforms) refer to, and its dictionary.
package org.aldetec.graph;

import java.util.HashMap;
import java.util.Map;

import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.metadata.DataRecordMetadata;

public class TransformationGraph {

	private final Map<String, DataRecordMetadata> metadata = new HashMap<>();
	private final Dictionary dictionary = new Dictionary();

	public void addDataRecordMetadata(DataRecordMetadata recordMetadata) {
		metadata.put(recordMetadata.getName(), recordMetadata);
	}

	public DataRecordMetadata getDataRecordMetadataByName(String name) {
		return metadata.get(name);
	}

	public Dictionary getDictionary() {
		return dictionary;
	}
}
