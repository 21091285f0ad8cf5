// Stand-in for the engine's CellCoordinates: a (row, column) pair, used as a cell position or a merge-end offset.
package org.aldetec.util.spreadsheet;

public class CellCoordinates {

	private final int row;
	private final int column;

	public CellCoordinates(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
