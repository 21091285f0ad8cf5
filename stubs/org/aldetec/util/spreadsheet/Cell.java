// Stand-in for the engine's spreadsheet Cell: type, raw and displayed value, style, font, position and merge offset.
package org.aldetec.util.spreadsheet;

import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.ss.usermodel.CellType;

public class Cell {

	private CellType cellType;
	private CellType formulaResultType;
	private String value;
	private String formattedValue;
	private XLSCellStyle style;
	private FontRecord font;
	private CellCoordinates coordinates;
	private CellCoordinates mergeOffset;

	public CellType getCellType() {
		return cellType;
	}

	public void setCellType(CellType cellType) {
		this.cellType = cellType;
	}

	public CellType getFormulaResultType() {
		return formulaResultType;
	}

	public void setFormulaResultType(CellType formulaResultType) {
		this.formulaResultType = formulaResultType;
	}

	/** @return raw value: number as String.valueOf(double), text, true/false, error code; null for a blank cell */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** @return the value as Excel displays it */
	public String getFormattedValue() {
		return formattedValue;
	}

	public void setFormattedValue(String formattedValue) {
		this.formattedValue = formattedValue;
	}

	public XLSCellStyle getStyle() {
		return style;
	}

	public void setStyle(XLSCellStyle style) {
		this.style = style;
	}

	public void setFont(FontRecord font) {
		this.font = font;
	}

	public void setCoordinates(CellCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	/** @return offset of the merged range's last cell if this cell begins a merged range, else null */
	public CellCoordinates getMergeOffset() {
		return mergeOffset;
	}

	public void setMergeOffset(CellCoordinates mergeOffset) {
		this.mergeOffset = mergeOffset;
	}
}
