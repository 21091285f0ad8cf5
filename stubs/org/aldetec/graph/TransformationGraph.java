// Stand-in for the ETL engine's TransformationGraph: handed to the CTL parser and AST builder; holds the graph's
// record metadata by name, which CTL record types (e.g. in merged mapping transforms) refer to.
package org.aldetec.graph;

import java.util.HashMap;
import java.util.Map;

import org.aldetec.metadata.DataRecordMetadata;

public class TransformationGraph {

	private final Map<String, DataRecordMetadata> metadata = new HashMap<>();

	public void addDataRecordMetadata(DataRecordMetadata recordMetadata) {
		metadata.put(recordMetadata.getName(), recordMetadata);
	}

	public DataRecordMetadata getDataRecordMetadataByName(String name) {
		return metadata.get(name);
	}
}
