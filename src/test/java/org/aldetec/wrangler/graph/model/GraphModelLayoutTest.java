/*
 * Lays out the shared crawler graph with reader, copy and cache as the input-side zone and concat,
 * writer, list, xls and move as the debug output zone. It then checks the result: flow runs left
 * to right, the main flow shares one row, side branches and the post-process component sit lower,
 * no two components share a point, and the note ends above the main row.
 */
package org.aldetec.wrangler.graph.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphModelLayoutTest {

	@Test
	void placesZonesLeftToRightMainFlowFirstWithoutOverlaps() {
		MSubgraph graph = new MSubgraph("g");
		Map<String, MComponent> c = GraphCrawlerTest.buildGraph(graph);
		MNote note = new MNote(graph, "_NOTE1");
		graph.addNote(note);
		Set<MComponent> debugOutput = GraphCrawlerTest.components(c, "concat", "writer", "list", "xls", "move");

		GraphModelLayout.layout(graph, GraphCrawlerTest.components(c, "reader", "copy", "cache"), debugOutput);

		String[][] leftOf = { { "reader", "copy" }, { "copy", "in" }, { "cache", "in" }, { "in", "step1" }, { "lookup", "step2" },
				{ "step1", "step2" }, { "step2", "out" }, { "out", "list" }, { "list", "xls" }, { "xls", "concat" }, { "concat", "writer" } };
		for (String[] pair : leftOf) {
			assertTrue(c.get(pair[0]).getX() < c.get(pair[1]).getX(), pair[0] + " left of " + pair[1]);
		}
		// The main row is taken from the subgraph input node.
		int mainRow = c.get("in").getY();
		for (String name : new String[] { "reader", "copy", "step1", "step2", "out", "concat", "writer" }) {
			assertEquals(mainRow, c.get(name).getY(), name);
		}
		assertTrue(c.get("cache").getY() > mainRow);
		assertTrue(c.get("lookup").getY() > mainRow);
		// move, from the post-process phase, must sit below the side branch.
		assertTrue(c.get("move").getY() > c.get("list").getY());
		Set<String> positions = new HashSet<>();
		for (MComponent component : c.values()) {
			// add returns false when two components share coordinates, naming the second one.
			assertTrue(positions.add(component.getX() + "," + component.getY()), component.getName());
		}
		assertTrue(note.getY() + note.getHeight() < mainRow);
	}
}
