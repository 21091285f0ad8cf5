/*
 * Abstract base for targets written to a file. The constructor sets the type to FILE, and the type
 * parameter ties the file properties to one format's properties class, such as
 * CsvTarget.CsvProperties or ExcelTarget.ExcelProperties.
 */
package org.aldetec.wrangler.job.persistence.target;

import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormatProperties;
import org.aldetec.wrangler.job.persistence.SourceTargetType;

/**
 * Generic representation of persisted target described in a file.
 *
 */
@XmlType( propOrder={ "fileProperties" } )
public abstract class FileTarget<T extends FileFormatProperties> extends Target {

    protected TargetFileProperties<T> fileProperties;

    public FileTarget() {
        super(SourceTargetType.FILE);
    }

    public TargetFileProperties<T> getFileProperties() {
        return fileProperties;
    }

    public void setFileProperties(TargetFileProperties<T> fileProperties) {
        this.fileProperties = fileProperties;
    }

}
