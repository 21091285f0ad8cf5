// Stand-in for the engine enum org.aldetec.graph.JobType: the job nature written as Graph/@nature.
package org.aldetec.graph;

public enum JobType {

	SUBGRAPH("subgraph");

	private final String id;

	JobType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
