// Stand-in for the engine class org.aldetec.metadata.DataRecordMetadataXMLReaderWriter: writes record metadata as
// <Record ...><Field .../></Record> XML and reads it back losslessly (attributes, properties, delimiters).
package org.aldetec.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataRecordMetadataXMLReaderWriter {

	public DataRecordMetadata read(InputStream in) throws IOException {
		Element record;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			record = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot parse metadata: " + e.getMessage(), e);
		}
		if (!"Record".equals(record.getTagName())) {
			record = (Element) record.getElementsByTagName("Record").item(0);
		}
		DataRecordMetadata metadata = new DataRecordMetadata(record.getAttribute("name"));
		metadata.setLabel(attribute(record, "label"));
		metadata.setRecordDelimiter(attribute(record, "recordDelimiter"));
		metadata.setFieldDelimiter(attribute(record, "fieldDelimiter"));
		String quoteChar = attribute(record, "quoteChar");
		metadata.setQuoteChar(quoteChar == null ? null : quoteChar.charAt(0));
		metadata.setQuotedStrings(Boolean.parseBoolean(record.getAttribute("quotedStrings")));
		String skipSourceRows = attribute(record, "skipSourceRows");
		metadata.setSkipSourceRows(skipSourceRows == null ? 0 : Integer.parseInt(skipSourceRows));
		String eofAsDelimiter = attribute(record, "eofAsDelimiter");
		metadata.setEofAsDelimiter(eofAsDelimiter == null ? null : Boolean.valueOf(eofAsDelimiter));

		NodeList fields = record.getElementsByTagName("Field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element fieldElement = (Element) fields.item(i);
			DataFieldMetadata field = new DataFieldMetadata(fieldElement.getAttribute("name"),
					DataFieldType.fromName(fieldElement.getAttribute("type")), null);
			NamedNodeMap attributes = fieldElement.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Node attribute = attributes.item(j);
				String value = attribute.getNodeValue();
				switch (attribute.getNodeName()) {
				case "name":
				case "type":
					break;
				case "label":
					field.setLabel(value);
					break;
				case "containerType":
					field.setContainerType(DataFieldContainerType.valueOf(value));
					break;
				case "nullable":
					field.setNullable(Boolean.parseBoolean(value));
					break;
				default:
					field.setProperty(attribute.getNodeName(), value);
				}
			}
			metadata.addFieldFast(field);
		}
		metadata.structureChanged();
		return metadata;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static void write(DataRecordMetadata metadata, OutputStream out) throws IOException {
		Map<String, Object> recordAttributes = new LinkedHashMap<>();
		recordAttributes.put("name", metadata.getName());
		recordAttributes.put("label", metadata.getLabel());
		recordAttributes.put("type", "delimited");
		recordAttributes.put("recordDelimiter", metadata.getRecordDelimiter());
		recordAttributes.put("fieldDelimiter", metadata.getFieldDelimiter());
		recordAttributes.put("quotedStrings", metadata.isQuotedStrings());
		recordAttributes.put("quoteChar", metadata.getQuoteChar());
		recordAttributes.put("skipSourceRows", metadata.getSkipSourceRows());
		recordAttributes.put("eofAsDelimiter", metadata.getEofAsDelimiter());

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		element(xml, "Record", recordAttributes, false);
		for (DataFieldMetadata field : metadata) {
			Map<String, Object> attributes = new LinkedHashMap<>();
			attributes.put("name", field.getName());
			attributes.put("type", field.getDataType().getName());
			attributes.put("label", field.getLabel());
			if (field.getContainerType() != DataFieldContainerType.SINGLE) {
				attributes.put("containerType", field.getContainerType().name());
			}
			if (!field.isNullable()) {
				attributes.put("nullable", false);
			}
			attributes.put("format", field.getFormatStr());
			attributes.put("locale", field.getLocaleStrFieldOnly());
			attributes.put("timeZone", field.getTimeZoneStrFieldOnly());
			attributes.put("delimiter", field.getDelimiter());
			field.getFieldProperties().forEach((k, v) -> attributes.putIfAbsent(k.toString(), v));
			xml.append('\t');
			element(xml, "Field", attributes, true);
		}
		xml.append("</Record>\n");
		out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void element(StringBuilder xml, String name, Map<String, Object> attributes, boolean empty) {
		xml.append('<').append(name);
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			if (attribute.getValue() != null) {
				xml.append(' ').append(attribute.getKey()).append("=\"");
				escape(xml, attribute.getValue().toString());
				xml.append('"');
			}
		}
		xml.append(empty ? "/>\n" : ">\n");
	}

	/** Escapes markup and writes control characters (CR, LF, TAB) as character references. */
	private static void escape(StringBuilder xml, String value) {
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				xml.append("&amp;");
				break;
			case '<':
				xml.append("&lt;");
				break;
			case '>':
				xml.append("&gt;");
				break;
			case '"':
				xml.append("&quot;");
				break;
			default:
				if (c < 0x20) {
					xml.append("&#").append((int) c).append(';');
				} else {
					xml.append(c);
				}
			}
		}
	}
}
