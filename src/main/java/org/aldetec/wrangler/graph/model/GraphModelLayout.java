package org.aldetec.wrangler.graph.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Computes positions of components and notes of a graph model.
 * 
 * Components are laid out in columns, from left to right in zones: debug input components, subgraph input,
 * the job's components, subgraph output and debug output components. Column of a component within its zone
 * is the longest path to it from a component of the zone without input edges from the zone. Within a column
 * a component takes the first free row at or below the row of its placed predecessor plus the output port
 * number (main flow first); components without placed predecessors go below all rows used so far, components
 * without edges last. Notes are placed above the components.
 *
 */
public final class GraphModelLayout {

	private static final int COLUMN_WIDTH = 200;
	private static final int ROW_HEIGHT = 100;
	private static final int NOTE_SPACING = 40;
	private static final int ZONES = 5;
	/**
	 * These sentinels sort after any real row. Both are replaced by nextFreeRow when placed, and
	 * NO_EDGES sorts last.
	 */
	private static final int NO_PREDECESSOR = Integer.MAX_VALUE - 1;
	private static final int NO_EDGES = Integer.MAX_VALUE;

	private GraphModelLayout() {
	}

	public static void layout(MSubgraph graph, Set<MComponent> debugInput, Set<MComponent> debugOutput) {
		MComponent subgraphInput = graph.getSubgraphInput();
		MComponent subgraphOutput = graph.getSubgraphOutput();
		Map<MComponent, Integer> zones = new LinkedHashMap<>();
		for (MPhase phase : graph.getPhases().values()) {
			for (MComponent component : phase.getComponents()) {
				// The subgraph input and output checks come first, so a component that is also in
				// a debug set is placed by its subgraph role.
				int zone = 2;
				if (component == subgraphInput) {
					zone = 1;
				} else if (component == subgraphOutput) {
					zone = 3;
				} else if (debugInput.contains(component)) {
					zone = 0;
				} else if (debugOutput.contains(component)) {
					zone = 4;
				}
				zones.put(component, zone);
			}
		}
		
		Map<MComponent, Integer> ranks = new HashMap<>();
		int[] zoneWidths = new int[ZONES];
		for (MComponent component : zones.keySet()) {
			int zone = zones.get(component);
			// A zone's width is its highest rank plus one; for example, ranks 0 to 2 give a width
			// of 3.
			zoneWidths[zone] = Math.max(zoneWidths[zone], rank(component, zones, ranks) + 1);
		}
		int[] zoneOffsets = new int[ZONES];
		for (int zone = 1; zone < ZONES; zone++) {
			// Offsets are running sums of the widths. For example, widths {1,1,3,1,0} give offsets
			// {0,1,2,5,6}.
			zoneOffsets[zone] = zoneOffsets[zone - 1] + zoneWidths[zone - 1];
		}
		// The TreeMap visits columns left to right, so predecessors in earlier columns already
		// have rows.
		Map<Integer, List<MComponent>> columns = new TreeMap<>();
		for (MComponent component : zones.keySet()) {
			int column = zoneOffsets[zones.get(component)] + ranks.get(component);
			columns.computeIfAbsent(column, c -> new ArrayList<>()).add(component);
		}
		
		int top = layoutNotes(graph);
		Map<MComponent, Integer> rows = new HashMap<>();
		int nextFreeRow = 0;
		for (Map.Entry<Integer, List<MComponent>> column : columns.entrySet()) {
			List<MComponent> components = column.getValue();
			Map<MComponent, int[]> keys = new HashMap<>();
			components.forEach(component -> keys.put(component, rowKey(component, rows)));
			// Components are sorted by preferred row, then by port, so the main flow (port 0)
			// claims a contested row first.
			components.sort(Comparator.<MComponent>comparingInt(c -> keys.get(c)[0]).thenComparingInt(c -> keys.get(c)[1]));
			// Occupancy is tracked per column, since rows only collide within one column.
			BitSet occupied = new BitSet();
			for (MComponent component : components) {
				int preferredRow = keys.get(component)[0];
				// Sentinel keys start at nextFreeRow, which lies below every row used so far in
				// any column.
				int row = occupied.nextClearBit(preferredRow >= NO_PREDECESSOR ? nextFreeRow : preferredRow);
				occupied.set(row);
				rows.put(component, row);
				nextFreeRow = Math.max(nextFreeRow, row + 1);
				component.setX(column.getKey() * COLUMN_WIDTH);
				component.setY(top + row * ROW_HEIGHT);
			}
		}
	}

	private static int rank(MComponent component, Map<MComponent, Integer> zones, Map<MComponent, Integer> ranks) {
		Integer rank = ranks.get(component);
		if (rank == null) {
			rank = 0;
			// A provisional 0 is stored before recursing, so a cycle reads 0 instead of recursing
			// forever.
			ranks.put(component, rank); // stops on a cycle
			for (MEdge edge : component.getInputEdges().values()) {
				MComponent source = edge.getSource();
				// Only predecessors in the same zone count. The boxed zones are compared by value,
				// and a source missing from the map is skipped.
				if (Objects.equals(zones.get(source), zones.get(component))) {
					rank = Math.max(rank, rank(source, zones, ranks) + 1);
				}
			}
			ranks.put(component, rank);
		}
		return rank;
	}

	/**
	 * @return {lowest row of a placed predecessor plus its output port, the port}, {NO_PREDECESSOR, 0} or {NO_EDGES, 0}
	 */
	private static int[] rowKey(MComponent component, Map<MComponent, Integer> rows) {
		boolean noEdges = component.getInputEdges().isEmpty() && component.getOutputEdges().isEmpty();
		int[] key = { noEdges ? NO_EDGES : NO_PREDECESSOR, 0 };
		for (MEdge edge : component.getInputEdges().values()) {
			Integer row = rows.get(edge.getSource());
			int port = edge.getSourcePortIndex();
			// The lowest row plus port wins, and ties go to the lower port. For example, row 2
			// with port 1 loses to row 3 with port 0, since both give 3.
			if (row != null && (row + port < key[0] || row + port == key[0] && port < key[1])) {
				key[0] = row + port;
				key[1] = port;
			}
		}
		return key;
	}

	/**
	 * Places notes in a row at the top.
	 * 
	 * @return y coordinate of the first row of components
	 */
	private static int layoutNotes(MGraph graph) {
		int x = 0;
		int top = 0;
		for (MNote note : graph.getNotes()) {
			note.setX(x);
			note.setY(0);
			x += note.getWidth() + NOTE_SPACING;
			// The tallest note plus spacing sets the top; one default 160-high note gives 200, and
			// no notes give 0.
			top = Math.max(top, note.getHeight() + NOTE_SPACING);
		}
		return top;
	}
}
