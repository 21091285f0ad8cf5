/*
 * Builds a graph that creates SubgraphInput and SubgraphOutput components in phase 0 at
 * construction. It finds them again by component type across all phases, and saving is passed on
 * to GraphModelSerializer.
 */
package org.aldetec.wrangler.graph.model;

import java.io.File;

public class MSubgraph extends MGraph {
	
	public MSubgraph(String name) {
		super(name);
		
		// SUBGRAPH_INPUT and SUBGRAPH_OUTPUT have constant ids
		getOrCreatePhase(0).addComponent("SUBGRAPH_INPUT", "SUBGRAPH_INPUT", "SubgraphInput");
		getOrCreatePhase(0).addComponent("SUBGRAPH_OUTPUT", "SUBGRAPH_OUTPUT", "SubgraphOutput");
	}
	
	/**
	 * Returns the first component of the wanted type in phase and insertion order, and throws if
	 * none is left.
	 */
	private MComponent findSubgraphIOComponent(boolean input) {
		String componentType = input ? "SUBGRAPH_INPUT" : "SUBGRAPH_OUTPUT";
		for (MPhase phase : phases.values()) {
		    for (MComponent component : phase.getComponents()) {
		    	if (componentType.equals(component.getType())) {
		    		return component;
		    	}
		    }
		}
		throw new IllegalArgumentException("Subgraph model is invalid, cannot find component " + componentType);
	}
	
	public MComponent getSubgraphInput() {
		return findSubgraphIOComponent(true);
	}
	
	public MComponent getSubgraphOutput() {
		return findSubgraphIOComponent(false);
	}
	
	public void persistToFile(File file) {
		GraphModelSerializer.persistToFile(this, file);
	}
}
