// Stand-in for the engine's XLSCellStyle: the data format and font of one XF record, read-only POI CellStyle.
package org.aldetec.util.spreadsheet;

import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class XLSCellStyle implements CellStyle {

	private final short index;
	private final short dataFormat;
	private final String dataFormatString;
	private final short fontIndex;
	private final FontRecord font;

	public XLSCellStyle(short index, short dataFormat, String dataFormatString, short fontIndex, FontRecord font) {
		this.index = index;
		this.dataFormat = dataFormat;
		this.dataFormatString = dataFormatString;
		this.fontIndex = fontIndex;
		this.font = font;
	}

	/** @return font record of this style, may be null */
	public FontRecord getFont() {
		return font;
	}

	@Override public short getIndex() { return index; }
	@Override public short getDataFormat() { return dataFormat; }
	@Override public String getDataFormatString() { return dataFormatString; }
	@Override public int getFontIndex() { return fontIndex; }
	@Override public int getFontIndexAsInt() { return fontIndex; }
	@Override public boolean getHidden() { throw notRead(); }
	@Override public boolean getLocked() { throw notRead(); }
	@Override public boolean getQuotePrefixed() { throw notRead(); }
	@Override public HorizontalAlignment getAlignment() { throw notRead(); }
	@Override public boolean getWrapText() { throw notRead(); }
	@Override public VerticalAlignment getVerticalAlignment() { throw notRead(); }
	@Override public short getRotation() { throw notRead(); }
	@Override public short getIndention() { throw notRead(); }
	@Override public BorderStyle getBorderLeft() { throw notRead(); }
	@Override public BorderStyle getBorderRight() { throw notRead(); }
	@Override public BorderStyle getBorderTop() { throw notRead(); }
	@Override public BorderStyle getBorderBottom() { throw notRead(); }
	@Override public short getLeftBorderColor() { throw notRead(); }
	@Override public short getRightBorderColor() { throw notRead(); }
	@Override public short getTopBorderColor() { throw notRead(); }
	@Override public short getBottomBorderColor() { throw notRead(); }
	@Override public FillPatternType getFillPattern() { throw notRead(); }
	@Override public short getFillBackgroundColor() { throw notRead(); }
	@Override public Color getFillBackgroundColorColor() { throw notRead(); }
	@Override public short getFillForegroundColor() { throw notRead(); }
	@Override public Color getFillForegroundColorColor() { throw notRead(); }
	@Override public boolean getShrinkToFit() { throw notRead(); }

	@Override public void setDataFormat(short fmt) { throw readOnly(); }
	@Override public void setFont(Font font) { throw readOnly(); }
	@Override public void setHidden(boolean hidden) { throw readOnly(); }
	@Override public void setLocked(boolean locked) { throw readOnly(); }
	@Override public void setQuotePrefixed(boolean quotePrefix) { throw readOnly(); }
	@Override public void setAlignment(HorizontalAlignment align) { throw readOnly(); }
	@Override public void setWrapText(boolean wrapped) { throw readOnly(); }
	@Override public void setVerticalAlignment(VerticalAlignment align) { throw readOnly(); }
	@Override public void setRotation(short rotation) { throw readOnly(); }
	@Override public void setIndention(short indent) { throw readOnly(); }
	@Override public void setBorderLeft(BorderStyle border) { throw readOnly(); }
	@Override public void setBorderRight(BorderStyle border) { throw readOnly(); }
	@Override public void setBorderTop(BorderStyle border) { throw readOnly(); }
	@Override public void setBorderBottom(BorderStyle border) { throw readOnly(); }
	@Override public void setLeftBorderColor(short color) { throw readOnly(); }
	@Override public void setRightBorderColor(short color) { throw readOnly(); }
	@Override public void setTopBorderColor(short color) { throw readOnly(); }
	@Override public void setBottomBorderColor(short color) { throw readOnly(); }
	@Override public void setFillPattern(FillPatternType fp) { throw readOnly(); }
	@Override public void setFillBackgroundColor(short bg) { throw readOnly(); }
	@Override public void setFillBackgroundColor(Color color) { throw readOnly(); }
	@Override public void setFillForegroundColor(short bg) { throw readOnly(); }
	@Override public void setFillForegroundColor(Color color) { throw readOnly(); }
	@Override public void cloneStyleFrom(CellStyle source) { throw readOnly(); }
	@Override public void setShrinkToFit(boolean shrinkToFit) { throw readOnly(); }

	private static UnsupportedOperationException notRead() {
		return new UnsupportedOperationException("XLSCellStyle holds only the data format and font");
	}

	private static UnsupportedOperationException readOnly() {
		return new UnsupportedOperationException("XLSCellStyle is read-only");
	}
}
