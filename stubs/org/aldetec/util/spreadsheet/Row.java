// Stand-in for the engine's spreadsheet Row: one sheet row, cells in column order.
package org.aldetec.util.spreadsheet;

import java.util.ArrayList;
import java.util.List;

public class Row {

	private final List<Cell> cells = new ArrayList<>();
	private int index = -1;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void add(Cell cell) {
		cells.add(cell);
	}

	public int getCellCount() {
		return cells.size();
	}

	/** @return the i-th added cell, null when out of range */
	public Cell getCell(int i) {
		return i >= 0 && i < cells.size() ? cells.get(i) : null;
	}
}
