/*
 * Serializable detection result for a spreadsheet source. Along with the header flag, it holds the
 * sheet reference that was used (a name, a quoted name or an index string) and the names of every
 * sheet in the file.
 */
package org.aldetec.wrangler.metadata.xls;

import java.util.List;

import org.aldetec.wrangler.metadata.DetectedMetadata;

public class XLSDetectedMetadata extends DetectedMetadata {

	private static final long serialVersionUID = 2130616171350669032L;
	
	private String sheet;
	private List<String> sheetNames = null;
	
	public XLSDetectedMetadata(boolean headerAvailable, String sheet, List<String> sheetNames) {
		super(headerAvailable);
		this.sheet = sheet;
		this.sheetNames = sheetNames;
	}

	/**
	 * @return the sheet
	 */
	public String getSheet() {
		return sheet;
	}

	/**
	 * @return the sheetNames
	 */
	public List<String> getSheetNames() {
		return sheetNames;
	}

}
