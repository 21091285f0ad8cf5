// Stand-in for the engine's XLSMappingModel: the spreadsheet reader/writer mapping (orientation, skips, header ranges) as XML.
package org.aldetec.util.spreadsheet;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class XLSMappingModel {

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class GlobalAttributes {
		private String orientation;
		private Integer step;
		private Boolean writeHeader;

		public void setOrientation(String orientation) {
			this.orientation = orientation;
		}

		public void setStep(int step) {
			this.step = step;
		}

		public void setWriteHeader(boolean writeHeader) {
			this.writeHeader = writeHeader;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class HeaderRangesGroup {
		@XmlAttribute
		private Integer skip;
		@XmlElement
		private String autoMappingType;
		@XmlElementWrapper(name = "headerRanges")
		@XmlElement(name = "headerRange")
		private List<HeaderRange> headerRanges = new ArrayList<>();

		public void setSkip(int skip) {
			this.skip = skip;
		}

		public void setAutoMappingType(String autoMappingType) {
			this.autoMappingType = autoMappingType;
		}

		public List<HeaderRange> getHeaderRanges() {
			return headerRanges;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class HeaderRange {
		@XmlAttribute
		private String begin;

		public void setBegin(String begin) {
			this.begin = begin;
		}
	}

	private GlobalAttributes globalAttributes = new GlobalAttributes();
	private Integer defaultSkip;
	@XmlElementWrapper(name = "headerGroups")
	@XmlElement(name = "headerGroup")
	private List<HeaderRangesGroup> headerGroups = new ArrayList<>();

	public GlobalAttributes getGlobalAttributes() {
		return globalAttributes;
	}

	public void setDefaultSkip(int defaultSkip) {
		this.defaultSkip = defaultSkip;
	}

	public List<HeaderRangesGroup> getHeaderGroups() {
		return headerGroups;
	}

	public String toXml() throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(XLSMappingModel.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter writer = new StringWriter();
		marshaller.marshal(this, writer);
		return writer.toString();
	}
}
