/*
 * Common persisted base for file-backed sources, typed by the format settings class T. The
 * constructor tags every subclass with the FILE type, and fileProperties carries the path plus the
 * T instance as the class's only ordered element.
 */
package org.aldetec.wrangler.job.persistence.source;

import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormatProperties;
import org.aldetec.wrangler.job.persistence.SourceTargetType;

@XmlType(propOrder = "fileProperties")
public abstract class FileSource<T extends FileFormatProperties> extends Source {

	protected SourceFileProperties<T> fileProperties;
	
	public FileSource() {
		super(SourceTargetType.FILE);
	}
	
	public SourceFileProperties<T> getFileProperties() {
		return fileProperties;
	}
	public void setFileProperties(SourceFileProperties<T> fileProperties) {
		this.fileProperties = fileProperties;
	}
	
	
}
