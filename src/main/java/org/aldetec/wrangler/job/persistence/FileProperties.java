package org.aldetec.wrangler.job.persistence;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Properties common to all file sources and targets: format and path of the file. */
@XmlType(name = "commonFileProperties", propOrder = {"format", "filePath"})
@XmlAccessorType(XmlAccessType.FIELD)
public class FileProperties {

	// Format has no setter. JAXB fills it through field access.
	protected FileFormat format;

	protected String filePath;

	// JAXB needs this no-argument constructor to create instances when reading.
	public FileProperties() {
	}

	public FileFormat getFormat() {
		return format;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
