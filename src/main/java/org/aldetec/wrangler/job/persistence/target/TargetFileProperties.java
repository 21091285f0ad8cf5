/*
 * Holds the file settings shared by CSV and Excel targets. It extends FileProperties with the
 * format-specific properties and an append flag, which are serialized in that element order.
 */
package org.aldetec.wrangler.job.persistence.target;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormatProperties;
import org.aldetec.wrangler.job.persistence.FileProperties;

/**
 * A type describing all common properties of a file target (CSV, Excel)
 *
 */
@XmlType(name = "fileProperties", propOrder = { "formatProperties", "append" })
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetFileProperties<T extends FileFormatProperties> extends FileProperties {
    
    // The runtime class of formatProperties picks the element name written: csvProperties for
    // CsvTarget.CsvProperties, excelProperties for ExcelTarget.ExcelProperties. When reading, the
    // element name picks the class to create.
    @XmlElements({
        @XmlElement(name="csvProperties", type=CsvTarget.CsvProperties.class),
        @XmlElement(name="excelProperties", type=ExcelTarget.ExcelProperties.class),
    })    
    protected T formatProperties;
    
    protected boolean append;

    public T getFormatProperties() {
        return formatProperties;
    }    

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    // The argument must not be null, because its getFormat is called here. The inherited format is
    // taken from it, so format always matches the properties set through this method.
    public void setFormatProperties(T formatProperties) {
        this.formatProperties = formatProperties;
        format = formatProperties.getFormat();
    }
}
