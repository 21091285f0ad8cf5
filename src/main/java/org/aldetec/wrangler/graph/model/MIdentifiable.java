/*
 * Base for graph elements that carry a fixed string id.
 */
package org.aldetec.wrangler.graph.model;

public abstract class MIdentifiable {

	private String id;
	
	public MIdentifiable(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
}
