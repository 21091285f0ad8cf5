/*
 * Models a directed connection between two graph components, carrying the metadata of the records
 * it transports and a debug mode that starts as OFF. The edge's id is reserved in the owning
 * graph, reached through the source component's phase. Port indices are not stored; they are
 * recovered by looking the edge up in its endpoints' port maps. The nested BetweenStepEdge holds
 * the source side of a connection made later: connect creates the real edge through the source
 * component, and disconnect removes it again.
 */
package org.aldetec.wrangler.graph.model;

import java.util.Map;

import org.aldetec.enums.EdgeDebugMode;

public class MEdge extends MIdentifiable {

	private MComponent source;
	private MComponent target;
	private MMetadata metadata;
	
	private EdgeDebugMode debugMode = EdgeDebugMode.OFF;

	public MEdge(String edgeId, MComponent sourceComponent, MComponent targetComponent, MMetadata metadata) {
		// The id is reserved before any check. If the graph had to change it, through
		// normalization or an added suffix, the reservation is released and construction fails, so
		// an edge is never created under an id other than the one requested.
		super(sourceComponent.getPhase().getGraph().generateUniqueId(edgeId));
		if (!getId().equals(edgeId)) {
			sourceComponent.getPhase().getGraph().elementRemoved(this);
			MEdge origEdge = sourceComponent.getPhase().getGraph().getEdge(edgeId);
			if (origEdge != null) {
				throw new EdgeIdOccupiedException("Edge with ID '" + edgeId + "' already exists. Make sure to generate unique ID for every edge.");
			}
			throw new IllegalArgumentException("Edge ID '" + edgeId + "' is not a valid identifier, it would have to be changed to '" + getId() + "'");
		}
		this.source = sourceComponent;
		this.target = targetComponent;
		this.metadata = metadata;
	}

	public MMetadata getMetadata() {
		return metadata;
	}

	public MComponent getSource() {
		return source;
	}

	public MComponent getTarget() {
		return target;
	}
	
	public int getSourcePortIndex() {
		// Finds the port by identity in the source's output edge map, so the edge must already be
		// registered there; otherwise an IllegalStateException is thrown.
		for (Map.Entry<Integer, MEdge> entry : source.getOutputEdges().entrySet()) {
			if (this == entry.getValue()) {
				return entry.getKey();
			}
		}
		throw new IllegalStateException("Cannot find source port of connected edge, graph model is inconsistent");
	}
	
	public int getTargetPortIndex() {
		for (Map.Entry<Integer, MEdge> entry : target.getInputEdges().entrySet()) {
			if (this == entry.getValue()) {
				return entry.getKey();
			}
		}
		throw new IllegalStateException("Cannot find target port of connected edge, graph model is inconsistent");
	}
	

	public EdgeDebugMode getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(EdgeDebugMode debugMode) {
		this.debugMode = debugMode;
	}
	
	
	public static class BetweenStepEdge {
		
		private MComponent source;
		private int sourcePortIndex;
		private MMetadata metadata;
		private int stageNum;
		private int stepNum;
		private boolean connected = false;
		
		public BetweenStepEdge(MComponent sourceComponent, int sourcePortIndex, MMetadata metadata, int stageNum, int stepNum) {
			this.source = sourceComponent;
			this.sourcePortIndex = sourcePortIndex;
			this.metadata = metadata;
			this.stageNum = stageNum;
			this.stepNum = stepNum;
		}
		
		public MPhase getSourcePhase() {
			return source.getPhase();
		}

		public MMetadata getMetadata() {
			return metadata;
		}
		
		public void connect(MComponent targetComponent, int targetPortIndex) {
			if (connected) {
				throw new IllegalStateException("Same edge cannot be connected twice");
			}
			try {
				// The source is renamed as a step-ending component for every stage and step pair
				// except the after-source pair.
				if (stageNum != GraphModelUtils.AFTER_SOURCE_EDGE_STAGE_NUM || stepNum != GraphModelUtils.AFTER_SOURCE_EDGE_STEP_NUM) {
					source.setName(GraphModelUtils.markStepEndingComponentName(source.getName()));
				}
				source.connectOutputEdge(sourcePortIndex, targetComponent, targetPortIndex, metadata, stageNum, stepNum, null);
				// Set only after connectOutputEdge returns, so after a failed connect, disconnect
				// does nothing.
				connected = true;
			} catch (EdgeIdOccupiedException e) {
				throw new IllegalStateException("Edge id for edge after stage " + stageNum + ", step " + stepNum + " was occupied by another edge. The id was supposed to be reserved for this edge.", e);
			}
		}
		
		public void disconnect() {
			if (connected) {
				source.disconnectOutputEdge(sourcePortIndex);
				connected = false;
			}
		}
	
	}
	
}
