/*
 * Builds one fixed graph around a subgraph's input and output nodes and checks how GraphCrawler
 * collects and removes components on each side of them. Collection follows edges in both
 * directions: left of SUBGRAPH_INPUT, right of SUBGRAPH_OUTPUT, or between the two when a stop
 * component is given. The unconnected move component is never reached. Removal must drop the edges
 * along with the components and free their ids for reuse. buildGraph and components are also used
 * by GraphModelLayoutTest.
 */
package org.aldetec.wrangler.graph.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphCrawlerTest {

	/**
	 * reader → copy → SUBGRAPH_INPUT, copy:1 → cache; SUBGRAPH_INPUT → step1 → step2 → SUBGRAPH_OUTPUT, lookup → step2:1;
	 * SUBGRAPH_OUTPUT → concat → writer, list → xls → concat:1; move (phase 9999, unconnected)
	 */
	static Map<String, MComponent> buildGraph(MSubgraph graph) {
		// Every connected component lives in phase 0; only move sits in the post-process phase.
		MPhase phase = graph.getOrCreatePhase(0);
		// One metadata record with a single string field, used on every edge.
		MMetadata meta = new MMetadata(graph, "Metadata0", "rec", null, null, null, null, 0, null,
				new ArrayList<>(List.of(new MMetadataField("a", null, MMetadataFieldType.STRING))));
		graph.addMetadata(meta);
		Map<String, MComponent> c = new HashMap<>();
		c.put("in", graph.getSubgraphInput());
		c.put("out", graph.getSubgraphOutput());
		// Each id is STAGE__1__STEP__1__ plus the short name, and each has type T.
		for (String name : List.of("reader", "copy", "cache", "step1", "step2", "lookup", "concat", "writer", "list", "xls")) {
			c.put(name, phase.addComponent("STAGE__1__STEP__1__" + name, "T", name));
		}
		c.put("move", graph.getOrCreatePhase(GraphModelUtils.POST_PROCESS_PHASE_NUMBER).addComponent("STAGE__1__STEP__1__move", "MOVE_FILES", "move"));
		String[][] edges = { { "reader", "copy" }, { "copy", "in" }, { "copy:1", "cache" }, { "in", "step1" }, { "step1", "step2" },
				{ "lookup", "step2:1" }, { "step2", "out" }, { "out", "concat" }, { "concat", "writer" }, { "list", "xls" }, { "xls", "concat:1" } };
		for (String[] edge : edges) {
			// Appending ":0" supplies a default port: "copy" becomes ["copy","0"], while "copy:1"
			// becomes ["copy","1","0"] and its last element is ignored.
			String[] from = (edge[0] + ":0").split(":");
			String[] to = (edge[1] + ":0").split(":");
			// The edge name joins source name, source port and target name, e.g. "copy0in", which
			// the removal test expects as id STAGE__1__STEP__1__Edge__copy0in.
			c.get(from[0]).connectOutputEdge(Integer.parseInt(from[1]), c.get(to[0]), Integer.parseInt(to[1]), meta, 1, 1, from[0] + from[1] + to[0]);
		}
		return c;
	}

	static Set<MComponent> components(Map<String, MComponent> c, String... names) {
		Set<MComponent> result = new HashSet<>();
		for (String name : names) {
			result.add(c.get(name));
		}
		return result;
	}

	@Test
	void collectsBothDirectionsBehindPortsOnly() {
		MSubgraph graph = new MSubgraph("g");
		Map<String, MComponent> c = buildGraph(graph);

		// cache is reached only through copy's second output, so the left-side collection also
		// follows outputs of upstream components.
		assertEquals(components(c, "reader", "copy", "cache"), GraphCrawler.collectLeftComponents(c.get("in"), null, new HashSet<>()));
		// list and xls feed concat's side port, and the right-side collection still includes them.
		assertEquals(components(c, "concat", "writer", "list", "xls"), GraphCrawler.collectRightComponents(c.get("out"), null, new HashSet<>()));
		// With out as the stop component, lookup is found through step2's port 1, and out itself
		// is excluded.
		assertEquals(components(c, "step1", "step2", "lookup"), GraphCrawler.collectRightComponents(c.get("in"), c.get("out"), new HashSet<>()));
	}

	@Test
	void removesTreesWithEdgesAndFreesIds() {
		MSubgraph graph = new MSubgraph("g");
		Map<String, MComponent> c = buildGraph(graph);
		MPhase phase = c.get("in").getPhase();

		GraphCrawler.removeLeftTree(c.get("in"));
		GraphCrawler.removeRightTree(c.get("out"));

		assertTrue(c.get("in").getInputEdges().isEmpty());
		assertTrue(c.get("out").getOutputEdges().isEmpty());
		assertEquals(components(c, "in", "out", "step1", "step2", "lookup"), new HashSet<>(phase.getComponents()));
		// Four edges remain: in→step1, step1→step2, lookup→step2 and step2→out.
		assertEquals(4, phase.getEdges().size());
		assertFalse(phase.getEdges().containsKey("STAGE__1__STEP__1__Edge__copy0in"));
		// Adding a component under the removed reader's id keeps that exact id, and the next edge
		// reuses out0concat's former id, so removal freed both.
		MComponent again = phase.addComponent("STAGE__1__STEP__1__reader", "T", "again");
		assertEquals("STAGE__1__STEP__1__reader", again.getId());
		c.get("out").connectOutputEdge(0, again, 0, graph.getMetadata().iterator().next(), 1, 1, "out0concat");
		assertEquals("STAGE__1__STEP__1__Edge__out0concat", again.getInputEdges().get(0).getId());
	}
}
