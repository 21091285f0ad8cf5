/*
 * XML stream writer that indents nested elements by four spaces and writes character data itself,
 * bypassing the wrapped writer's escaping. It escapes <, > and & as entities and turns tab,
 * newline and carriage return into numeric references, so a newline becomes &#10; and survives
 * reparsing instead of being normalised. All instances share one static factory configured once.
 */
package org.aldetec.wrangler.job.persistence;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public class EscapingIndentingXmlStreamWriter extends IndentingXMLStreamWriter {
	
	private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;
	
	private static XMLOutputFactory xmlFactory;
	
	/**
	 * The same stream the wrapped writer targets; escaped text is written here directly.
	 */
	private OutputStream rawOutput;
	
	static {
		try {
			xmlFactory = XMLOutputFactory.newInstance();
			// use double quotes instead of apostrophes in xml declaration
			xmlFactory.setProperty("com.ctc.wstx.useDoubleQuotesInXmlDecl", true);
		} catch (FactoryConfigurationError e) {
			// A factory failure aborts class initialisation, so no writer can be constructed.
			throw new RuntimeException(e);
		}
	}
	
	public EscapingIndentingXmlStreamWriter(OutputStream out) throws XMLStreamException {
        super(xmlFactory.createXMLStreamWriter(out, DEFAULT_ENCODING.name()));
        rawOutput = out;
     	this.setIndent("    ");
    }
	
	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		// empty write lets the underlying writer finish the pending start tag
		super.writeCharacters("");
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + len; i++) {
			switch (text[i]) {
			// Double quotes need no escaping in element content and pass through unchanged.
			case '"':
				sb.append(text[i]);
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '\t':
			case '\n':
			case '\r':
				writeCharReference(text[i], sb);
				break;
			default:
				sb.append(text[i]);
			}
		}
		// Flushing pushes the closed start tag and any buffered markup to the stream first;
		// without it the raw text could land before them.
		flush();
		byte[] rawBytes = sb.toString().getBytes(DEFAULT_ENCODING);
		try {
			rawOutput.write(rawBytes);
			rawOutput.flush();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}
	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		char[] chars = text.toCharArray();
	    writeCharacters(chars, 0, chars.length);
	}
	
    private static void writeCharReference(char c, StringBuilder sb) {
        // always emit a numeric character reference
        sb.append("&#"); //$NON-NLS-1$
        sb.append(Integer.toString(c));
        sb.append(';');
    }
}
