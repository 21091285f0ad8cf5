package org.aldetec.wrangler.graph.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds and removes the parts of a graph model hanging on the left (input) or right (output) side of a component.
 *
 */
public final class GraphCrawler {

	private GraphCrawler() {
	}

	/**
	 * Collects all components connected (in any direction) to the input edges of the start component,
	 * without passing through the start and stop components.
	 * 
	 * @param start component whose left side is collected, not included
	 * @param stop component not to be entered, may be <code>null</code>
	 * @param result accumulator
	 * @return result
	 */
	public static Set<MComponent> collectLeftComponents(MComponent start, MComponent stop, Set<MComponent> result) {
		Deque<MComponent> toVisit = new ArrayDeque<>();
		// Only the sources of the input edges seed the walk. From there, edges are followed in
		// both directions.
		start.getInputEdges().values().forEach(edge -> toVisit.add(edge.getSource()));
		return collect(toVisit, start, stop, result);
	}

	/**
	 * Collects all components connected (in any direction) to the output edges of the start component,
	 * without passing through the start and stop components.
	 * 
	 * @param start component whose right side is collected, not included
	 * @param stop component not to be entered, may be <code>null</code>
	 * @param result accumulator
	 * @return result
	 */
	public static Set<MComponent> collectRightComponents(MComponent start, MComponent stop, Set<MComponent> result) {
		Deque<MComponent> toVisit = new ArrayDeque<>();
		start.getOutputEdges().values().forEach(edge -> toVisit.add(edge.getTarget()));
		return collect(toVisit, start, stop, result);
	}

	private static Set<MComponent> collect(Deque<MComponent> toVisit, MComponent start, MComponent stop, Set<MComponent> result) {
		while (!toVisit.isEmpty()) {
			MComponent component = toVisit.pop();
			// Start and stop are never entered, so the walk cannot cross to the other side through
			// them. Because add returns false for members already present, cycles end, and
			// components already in result are not expanded.
			if (component != start && component != stop && result.add(component)) {
				component.getInputEdges().values().forEach(edge -> toVisit.add(edge.getSource()));
				component.getOutputEdges().values().forEach(edge -> toVisit.add(edge.getTarget()));
			}
		}
		return result;
	}

	/**
	 * Removes all components on the left side of the component, with their edges.
	 */
	public static void removeLeftTree(MComponent component) {
		// With stop null the whole connected left side is removed, while the component itself
		// stays.
		removeComponents(collectLeftComponents(component, null, new HashSet<>()));
	}

	/**
	 * Removes all components on the right side of the component, with their edges.
	 */
	public static void removeRightTree(MComponent component) {
		removeComponents(collectRightComponents(component, null, new HashSet<>()));
	}

	private static void removeComponents(Set<MComponent> components) {
		for (MComponent component : components) {
			// edges to the kept component are disconnected here too
			for (Integer port : new ArrayList<>(component.getInputEdges().keySet())) {
				component.disconnectInputEdge(port);
			}
			for (Integer port : new ArrayList<>(component.getOutputEdges().keySet())) {
				component.disconnectOutputEdge(port);
			}
			// The component leaves its phase before the graph is notified of the removal.
			component.getPhase().removeComponent(component);
			component.getPhase().getGraph().elementRemoved(component);
		}
	}
}
