/*
 * Persisted XML form of a spreadsheet file source. It inherits the file path and format wrapper
 * from FileSource and supplies ExcelProperties as the format part, holding the sheet, the starting
 * cell and the header flag. SourceRepository fills these from WExcelSource and copies them back.
 */
package org.aldetec.wrangler.job.persistence.source;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormat;
import org.aldetec.wrangler.job.persistence.FileFormatProperties;

@XmlRootElement(name = "ExcelSource")
public class ExcelSource extends FileSource<ExcelSource.ExcelProperties> {

	@XmlType(name = "excelProperties", 
			propOrder = {"sheet", "firstCell", "headerPresent"})

	public static class ExcelProperties implements FileFormatProperties {
		
		private String sheet;

		private String firstCell;

		private boolean headerPresent;
		
		// Always EXCEL; SourceFileProperties.setFormatProperties reads this to set the wrapper's
		// shared format field.
		@Override
		public FileFormat getFormat() {
			return FileFormat.EXCEL;
		}		

		public String getSheet() {
			return sheet;
		}

		public void setSheet(String sheetName) {
			this.sheet = sheetName;
		}

		public String getFirstCell() {
			return firstCell;
		}

		public void setFirstCell(String coordinates) {
			this.firstCell = coordinates;
		}

		public boolean isHeaderPresent() {
			return headerPresent;
		}

		public void setHeaderPresent(boolean headerPersent) {
			this.headerPresent = headerPersent;
		}

		
	}
		
	
}
