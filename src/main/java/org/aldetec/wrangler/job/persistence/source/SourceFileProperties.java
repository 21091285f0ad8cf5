/*
 * Wrapper for file settings that adds one format-specific element to the inherited file
 * properties. With field access, JAXB picks the element name csvProperties or excelProperties from
 * the runtime class of formatProperties, and maps each name back to its class when reading.
 */
package org.aldetec.wrangler.job.persistence.source;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.FileFormatProperties;
import org.aldetec.wrangler.job.persistence.FileProperties;

@XmlType(name = "fileProperties", 
			propOrder = "formatProperties" 
		)
@XmlAccessorType(XmlAccessType.FIELD)
public class SourceFileProperties<T extends FileFormatProperties> extends FileProperties {

	@XmlElements({
		@XmlElement(name = "csvProperties", type = CsvSource.CsvProperties.class),
		@XmlElement(name = "excelProperties", type = ExcelSource.ExcelProperties.class)
	})
	protected T formatProperties;
					
	public SourceFileProperties() {
		super();
	}
				
	public T getFormatProperties() {
		return formatProperties;
	}
	
	public void setFormatProperties(T formatProperties) {
		this.formatProperties = formatProperties;
		// Keeps the inherited format field in step with the settings object, so formatProperties
		// must not be null here; for example, passing an ExcelProperties sets format to EXCEL.
		this.format = formatProperties.getFormat();
	}	
			
}
