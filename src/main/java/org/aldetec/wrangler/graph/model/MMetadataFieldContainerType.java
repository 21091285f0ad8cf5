/*
 * Container kinds for a field, each carrying a lowercase name, empty for SINGLE.
 */
package org.aldetec.wrangler.graph.model;

public enum MMetadataFieldContainerType {

	SINGLE(""),
	LIST("list"),
	MAP("map");
	
	private final String name;

	MMetadataFieldContainerType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
