/*
 * Groups the components and edges of one phase of a graph, keeping insertion order through a
 * LinkedHashSet and a LinkedHashMap keyed by edge id. Components created by addComponent are bound
 * to this phase, and both removal methods throw when the item is absent.
 */
package org.aldetec.wrangler.graph.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class MPhase {

	private MGraph graph;
	private Set<MComponent> components = new LinkedHashSet<MComponent>();
	/**
	 * Declared as HashMap but built as LinkedHashMap, so iteration follows insertion order.
	 */
	private HashMap<String, MEdge> edges = new LinkedHashMap<String, MEdge>();
	
	public MPhase(MGraph graph) {
		super();
		this.graph = graph;
	}

	public Set<MComponent> getComponents() {
		return components;
	}

	public HashMap<String, MEdge> getEdges() {
		return edges;
	}
	
	public MComponent addComponent(String id, String componentType, String name) {
		GraphModelUtils.validateComponentId(id);
		MComponent component = new MComponent(id, this, componentType, name);
		components.add(component);
		return component;
	}

	public void removeComponent(MComponent component) {
		if (!components.remove(component)) {
			throw new IllegalArgumentException("Cannot remove component " + component.getName() + ", it does not exists in phase");
		}
	}

	public MEdge addEdge(String edgeId, MComponent sourceComponent, MComponent targetComponent, MMetadata metadata) {
		MEdge edge = new MEdge(edgeId, sourceComponent, targetComponent, metadata);
		// An edge with an id already in use replaces the earlier edge without error.
		edges.put(edgeId, edge);
		return edge;
	}
	
	public void removeEdge(MEdge edge) {
		// Removal goes by id, so it also removes a different edge object stored under the same id.
		if (edges.remove(edge.getId()) == null) {
			throw new IllegalArgumentException("Cannot remove edge " + edge.getId() + ", it does not exists in phase");
		}
	}
	
	public MGraph getGraph() {
		return graph;
	}
	
}
