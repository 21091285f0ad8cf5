/*
 * A graph node that holds its name, type, canvas position, string properties and the edges
 * attached to it, keyed by port index. connectOutputEdge and the two disconnect methods keep both
 * endpoints' edge maps and the owning phase's edge collection in step with each other. The
 * serializer reads the fields back to emit Node and Edge elements.
 */
package org.aldetec.wrangler.graph.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a component node in the graph model.
 *
 */
public class MComponent extends MIdentifiable {
	
	private MPhase phase;
	private String name;
	private String type;
	private int x, y;
	/**
	 * A HashMap, so the order in which properties are serialized is unspecified.
	 */
	private Map<String, String> properties = new HashMap<>();
	/**
	 * Maps port index to edge. At most one edge can occupy a port, which connectOutputEdge
	 * enforces.
	 */
	private Map<Integer, MEdge> inputEdges = new HashMap<>();
	private Map<Integer, MEdge> outputEdges = new HashMap<>();

	public MComponent(String id, MPhase phase, String componentType, String name) {
		// The requested id is passed through the graph's generateUniqueId before being stored, and
		// the phase must already belong to a graph.
		super(phase.getGraph().generateUniqueId(id));
		this.phase = phase;
		this.type = componentType;
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}
	
	public MPhase getPhase() {
		return phase;
	}
	
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperty(String propertyName, String propertyValue) {
		properties.put(propertyName, propertyValue);
	}
	
	/**
	 * Both ports are checked before anything changes, so a rejected call leaves the model
	 * untouched. With stage 1, step 3 and suffix "x", the edge id becomes
	 * "STAGE__1__STEP__3__Edge__x", and a null suffix leaves it as "STAGE__1__STEP__3__Edge". The
	 * edge is registered in this component's phase and then recorded in both endpoints' maps.
	 */
	public void connectOutputEdge(int portIndex, MComponent targetComponent, int targetPortIndex,
			MMetadata metadata, int stageNum, int stepNum, String edgeIdSuffix) {
		if (outputEdges.containsKey(portIndex)) {
			throw new IllegalArgumentException("Output port " + portIndex + " of component '" + getName() + "' (" + getType() + ") is already occupied");
		}
		
		if (targetComponent.getInputEdges().containsKey(targetPortIndex)) {
			throw new IllegalArgumentException("Input port " + targetPortIndex + " of component '" + targetComponent.getName() + "' (" + targetComponent.getType() + ") is already occupied");
		}
		
		if (edgeIdSuffix == null) {
			edgeIdSuffix = "";
		} else {
			edgeIdSuffix = "__" + edgeIdSuffix;
		}
		String edgeId = GraphModelUtils.constructEdgeId(stageNum, stepNum) + edgeIdSuffix;
		
		MEdge edge = phase.addEdge(edgeId, this, targetComponent, metadata);
		
		outputEdges.put(portIndex, edge);
		
		targetComponent.getInputEdges().put(targetPortIndex, edge);
	}
	
	public void disconnectOutputEdge(int portIndex) {
		MEdge edge = outputEdges.remove(portIndex);
		
		if (edge == null) {
			throw new IllegalArgumentException("Cannot disconnect edge, output port " + portIndex + " of component '" + getName() + "' (" + getType() + ") does not have an edge connected");
		}
		
		edge.getTarget().getInputEdges().remove(edge.getTargetPortIndex());
		
		// The edge is removed from the source component's phase, which is the phase
		// connectOutputEdge registered it in, and the graph is then notified.
		MPhase edgePhase = edge.getSource().getPhase();
		edgePhase.removeEdge(edge);
		edgePhase.getGraph().elementRemoved(edge);
	}

	public void disconnectInputEdge(int portIndex) {
		MEdge edge = inputEdges.remove(portIndex);
		
		if (edge == null) {
			throw new IllegalArgumentException("Cannot disconnect edge, input port " + portIndex + " of component '" + getName() + "' (" + getType() + ") does not have an edge connected");
		}
		
		// The edge is unlinked from the source's output map as well, so neither endpoint keeps a
		// stale reference.
		edge.getSource().getOutputEdges().remove(edge.getSourcePortIndex());
		
		MPhase edgePhase = edge.getSource().getPhase();
		edgePhase.removeEdge(edge);
		edgePhase.getGraph().elementRemoved(edge);
	}
	
	public Map<Integer, MEdge> getInputEdges() {
		return inputEdges;
	}
	
	public Map<Integer, MEdge> getOutputEdges() {
		return outputEdges;
	}

	@Override
	public String toString() {
		return "MComponent [name=" + name + ", type=" + type + "]";
	}
	
}
