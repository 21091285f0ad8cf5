/*
 * JAXB root element for a file target in Excel format. It binds FileTarget's type parameter to the
 * nested ExcelProperties, so its file properties carry a sheet name.
 */
package org.aldetec.wrangler.job.persistence.target;

import javax.xml.bind.annotation.XmlRootElement;

import org.aldetec.wrangler.job.persistence.FileFormat;
import org.aldetec.wrangler.job.persistence.FileFormatProperties;

/**
 * A persistable product of Target
 *
 */
@XmlRootElement(name = "ExcelTarget")
public class ExcelTarget extends FileTarget<ExcelTarget.ExcelProperties> {

    /**
     * Excel format settings. getFormat always returns EXCEL, and
     * TargetFileProperties.setFormatProperties copies that value into the inherited format field.
     */
    public static class ExcelProperties implements FileFormatProperties {
        private String sheetName;

        @Override
        public FileFormat getFormat() {
            return FileFormat.EXCEL;
        }

        public String getSheetName() {
            return sheetName;
        }

        public void setSheetName(String sheetName) {
            this.sheetName = sheetName;
        }
    }
}
