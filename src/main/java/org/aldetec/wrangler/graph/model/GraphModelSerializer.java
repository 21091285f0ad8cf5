/*
 * Builds an in-memory DOM for an MSubgraph and streams it as indented UTF-8 XML to a file through
 * a Saxon transformer loaded from a plugin's class loader. persistToFile opens the stream,
 * doPersist builds the DOM via persistToDOM and then transforms it, and the write* methods fill
 * the tree top-down: a Graph root, one Global element, then one Phase element per phase holding
 * its Node and Edge elements. Every element is created through createChildElement, so each one is
 * appended to its parent in creation order, and that order is the order of the XML output. Checked
 * failures are rethrown as AldetecRuntimeException.
 */
package org.aldetec.wrangler.graph.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.graph.JobType;
import org.aldetec.plugin.PluginDescriptor;
import org.aldetec.plugin.Plugins;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class responsible to export graph model {@link MSubgraph} to XML file.
 *
 */
public class GraphModelSerializer {

	private static final String GUI_NAME_ATTRIBUTE = "guiName";
	private static final String GUI_X_ATTRIBUTE = "guiX";
	private static final String GUI_Y_ATTRIBUTE = "guiY";
	
	//Component properties written as CDATA sections of "attr" child elements instead of plain attributes
	private static final List<String> CDATA_ATTRIBUTES = Arrays.asList("transform", "mapping");
	
	/**
	 * The private constructor prevents instantiation, because the class only has static methods.
	 */
	private GraphModelSerializer() {
	}
	
	/**
	 * FileOutputStream creates or truncates the target file. try-with-resources closes the stream
	 * after the transform, and an IOException from opening or closing is wrapped together with the
	 * file path.
	 */
	public static void persistToFile(MSubgraph graph, File file) {
		try (OutputStream outputStream = new FileOutputStream(file)) {
			doPersist(graph, outputStream);
		} catch (IOException e) {
			throw new AldetecRuntimeException("Failed to save graph to file: " + file, e);
		}
	}
	
	/**
	 * Building the DOM first means model errors surface before any byte reaches the stream.
	 * TransformerConfigurationException is a subclass of TransformerException, so factory setup
	 * failures end up in the same wrapper, while TransformerFactoryConfigurationError propagates
	 * unwrapped.
	 */
	private static void doPersist(MSubgraph graph, OutputStream os) {
		try {
			Document doc = persistToDOM(graph);
			Transformer transformer = getSaxonTransformer();
			
			DOMSource source = new DOMSource(doc);
		    StreamResult result = new StreamResult(os);
			
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new AldetecRuntimeException("Failed to serialize graph DOM to xml", e);
		}
	}
	
	private static Document persistToDOM(MSubgraph graph) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			writeGraph(graph, doc);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new AldetecRuntimeException("Failed to create graph DOM", e);
		}
	}
	
	private static Transformer getSaxonTransformer() throws TransformerConfigurationException, TransformerFactoryConfigurationError {
		// The Saxon implementation is looked up by class name through this plugin's class loader,
		// so that plugin must be registered and must bundle Saxon, or newInstance throws.
		PluginDescriptor pluginDescriptor = Plugins.getPluginDescriptor("org.aldetec.component");
		ClassLoader classLoader = pluginDescriptor.getClassLoader();
		
		Transformer transformer = TransformerFactory.
				newInstance("net.sf.saxon.TransformerFactoryImpl", classLoader)
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// With CDATA_SECTION_ELEMENTS set to "attr", the text content of every attr element is
		// emitted as CDATA. Values such as transform code therefore keep '<' and '&' unescaped.
		transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "attr");
		// This Saxon-specific extension property, named by Saxon's namespace URI, sets the
		// indentation width to zero spaces.
		transformer.setOutputProperty("{http://saxon.sf.net/}indent-spaces", "0");
		
		return transformer;
	}
	
	/**
	 * Uses the parent's owner document so that the child belongs to the same DOM. It returns the
	 * appended child so callers can chain further children onto it.
	 */
	private static Element createChildElement(Element parent, String childName) {
		Element child = parent.getOwnerDocument().createElement(childName);
		parent.appendChild(child);
		
		return child;
	}

	/**
	 * Global is written before the phases, which fixes the element order in the file. The nature
	 * attribute always marks the output as a subgraph.
	 */
	private static void writeGraph(MSubgraph graph, Document doc) {
		Element graphElement = doc.createElement("Graph");
		doc.appendChild(graphElement);
			
		graphElement.setAttribute("name", graph.getName());
		graphElement.setAttribute("nature", JobType.SUBGRAPH.getId());
			
		writeGlobal(graph, graphElement);
		writePhases(graph.getPhases(), graphElement);
	}

	private static void writeGlobal(MSubgraph graph, Element graphElement) {
		Element globalElement = createChildElement(graphElement, "Global");
			
		// The subgraph input and output components must be non-null, because both are dereferenced
		// for their edge maps.
		writeSubgraphInputPorts(graph.getSubgraphInput(), globalElement);
		writeSubgraphOutputPorts(graph.getSubgraphOutput(), globalElement);
		writeMetadata(graph.getMetadata(), globalElement);
		writeParameters(graph.getParameters(), graph.getParameterFiles(), globalElement);
		writeNotes(graph.getNotes(), globalElement);
		writeDictionary(graph.getDictionary(), globalElement);
	}

	/**
	 * Always emits exactly one input port, named "0". It is marked connected only when the
	 * subgraph input component has an edge on its input port 0.
	 */
	private static void writeSubgraphInputPorts(MComponent subgraphInput, Element global) {
		Element inputPorts = createChildElement(global, "inputPorts");
		
		Element singlePort0 = createChildElement(inputPorts, "singlePort");
		singlePort0.setAttribute("connected", Boolean.toString(subgraphInput.getInputEdges().containsKey(0)));
		singlePort0.setAttribute("name", "0");
	}

	private static void writeSubgraphOutputPorts(MComponent subgraphOutput, Element globalElement) {
		Element outputPorts = createChildElement(globalElement, "outputPorts");
		Element singlePort0 = createChildElement(outputPorts, "singlePort");
		singlePort0.setAttribute("connected", Boolean.toString(subgraphOutput.getOutputEdges().containsKey(0)));
		singlePort0.setAttribute("name", "0");
		
		// The second port is written only when the output component has an input edge on port 1.
		// Its connected flag comes from an output edge on port 1, and it is declared optional with
		// keepEdge set to true.
		if (subgraphOutput.getInputEdges().containsKey(1)) {
			Element singlePort1 = createChildElement(outputPorts, "singlePort");
			singlePort1.setAttribute("connected", Boolean.toString(subgraphOutput.getOutputEdges().containsKey(1)));
			singlePort1.setAttribute("name", "1");
			singlePort1.setAttribute("required", "false");
			singlePort1.setAttribute("keepEdge", "true");
		}
	}

	/**
	 * Metadata elements sit directly under Global with no wrapper element, so an empty set writes
	 * nothing. The record type is always "delimited", and optional attributes are skipped when
	 * their getter returns null.
	 */
	private static void writeMetadata(Set<MMetadata> allMetadata, Element globalElement) {
		for (MMetadata metadata : allMetadata) {
			Element metadataElement = createChildElement(globalElement, "Metadata");
			metadataElement.setAttribute("id", metadata.getId());
			
			Element recordElement = createChildElement(metadataElement, "Record");
			recordElement.setAttribute("name", metadata.getName());
			if (metadata.getLabel() != null) {
				recordElement.setAttribute("label", metadata.getLabel());
			}
			recordElement.setAttribute("type", "delimited");
			if (metadata.getRecordDelimiter() != null) {
				recordElement.setAttribute("recordDelimiter", metadata.getRecordDelimiter());
			}
			if (metadata.getFieldDelimiter() != null) {
				recordElement.setAttribute("fieldDelimiter", metadata.getFieldDelimiter().toString());
			}
			recordElement.setAttribute("quotedStrings", Boolean.toString(metadata.getQuotedStrings()));
			if (metadata.getQuoteChar() != null) {
				recordElement.setAttribute("quoteChar", metadata.getQuoteChar().toString());
			}
			recordElement.setAttribute("skipSourceRows", Integer.toString(metadata.getSkipSourceRows()));
			if (metadata.getEofAsDelimiter() != null) {
				recordElement.setAttribute("eofAsDelimiter", Boolean.toString(metadata.getEofAsDelimiter()));
			}
			
			for (MMetadataField field : metadata.getFields()) {
				Element fieldElement = createChildElement(recordElement, "Field");
				fieldElement.setAttribute("name", field.getName());
				fieldElement.setAttribute("type", field.getType().getName());
				if (field.getContainerType() != null) {
					fieldElement.setAttribute("containerType", field.getContainerType().getName());
				}
				if (field.getLabel() != null) {
					fieldElement.setAttribute("label", field.getLabel());
				}
				// Each field property becomes an attribute named after its key. A key equal to an
				// attribute already set, such as "name", replaces that attribute's value, and the
				// excluded key is never written.
				for (Entry<String, String> property : field.getProperties().entrySet()) {
					if (!property.getKey().equals("w__customExcelFormat")) {
						fieldElement.setAttribute(property.getKey(), property.getValue());
					}
				}
			}
		}
	}

	private static void writeParameters(Set<MGraphParameter> parameters,
			Set<MGraphParameterFile> parameterFiles, Element globalElement) {
		// The GraphParameters wrapper is created even when both sets are empty. Parameters come
		// before parameter files within it.
		Element graphParametersElement = createChildElement(globalElement, "GraphParameters");
		
		for (MGraphParameter graphParameter : parameters) {
			Element graphParameterElement = createChildElement(graphParametersElement, "GraphParameter");
			graphParameterElement.setAttribute("name", graphParameter.getName());
			// A dynamic parameter stores its value as CDATA in an attr named dynamicValue. Every
			// other parameter stores it as a plain value attribute.
			if (graphParameter.isDynamic()) {
				Element attrElement = createChildElement(graphParameterElement, "attr");
				attrElement.setAttribute("name", "dynamicValue");
				CDATASection cdataSection = attrElement.getOwnerDocument().createCDATASection(graphParameter.getValue());
				attrElement.appendChild(cdataSection);
			} else {
				graphParameterElement.setAttribute("value", graphParameter.getValue());
			}
		}
		for (MGraphParameterFile graphParameterFile : parameterFiles) {
			Element graphParameterFileElement = createChildElement(graphParametersElement, "GraphParameterFile");
			graphParameterFileElement.setAttribute("fileURL", graphParameterFile.getFileUrl());
		}
	}

	private static void writeNotes(Set<MNote> notes, Element globalElement) {
		for (MNote note : notes) {
			Element richTextNoteElement = createChildElement(globalElement, "RichTextNote");
			richTextNoteElement.setAttribute("id", note.getId());
			richTextNoteElement.setAttribute("x", Integer.toString(note.getX()));
			richTextNoteElement.setAttribute("y", Integer.toString(note.getY()));
			richTextNoteElement.setAttribute("width", Integer.toString(note.getWidth()));
			richTextNoteElement.setAttribute("height", Integer.toString(note.getHeight()));
			Element attrElement = createChildElement(richTextNoteElement, "attr");
			attrElement.setAttribute("name", "text");
			// The rich text goes into an attr element, so it is emitted as CDATA and keeps its
			// markup intact.
			CDATASection cdataSection = attrElement.getOwnerDocument().createCDATASection(note.getRichText());
			attrElement.appendChild(cdataSection);
		}
	}

	private static void writeDictionary(Set<MDictionaryEntry> dictionary, Element globalElement) {
		// The Dictionary wrapper is always written, and every entry is flagged as an output entry.
		Element dictionaryElement = createChildElement(globalElement, "Dictionary");
		
		for (MDictionaryEntry entry : dictionary) {
			Element entryElement = createChildElement(dictionaryElement, "Entry");
			entryElement.setAttribute("name", entry.getName());
			entryElement.setAttribute("type", entry.getType());
			entryElement.setAttribute("contentType", entry.getContentType());
			entryElement.setAttribute("output", Boolean.TRUE.toString());
		}
	}

	private static void writePhases(Map<Integer, MPhase> phases, Element graphElement) {
		// Phases are written in the map's iteration order. Components are written before edges
		// within each phase.
		for (Entry<Integer, MPhase> entry : phases.entrySet()) {
			Element phaseElement = createChildElement(graphElement, "Phase");
			phaseElement.setAttribute("number", entry.getKey().toString());
			
			writeComponents(entry.getValue().getComponents(), phaseElement);
			writeEdges(entry.getValue().getEdges().values(), phaseElement);
		}
	}

	private static void writeComponents(Set<MComponent> components, Element phaseElement) {
		for (MComponent component : components) {
			// The fixed attributes are set first, then the component properties. A property whose
			// key matches one of those fixed names overwrites it, and the properties follow the
			// HashMap's unspecified order.
			Element node = createChildElement(phaseElement, "Node");
			node.setAttribute("id", component.getId());
			node.setAttribute(GUI_NAME_ATTRIBUTE, component.getName());
			node.setAttribute("type", component.getType());
			node.setAttribute(GUI_X_ATTRIBUTE, Integer.toString(component.getX()));
			node.setAttribute(GUI_Y_ATTRIBUTE, Integer.toString(component.getY()));
			
			for (Entry<String, String> entry : component.getProperties().entrySet()) {
				// For example, a property "mapping" becomes an attr element named "mapping" with
				// CDATA content, while any key outside CDATA_ATTRIBUTES becomes a Node attribute.
				if (CDATA_ATTRIBUTES.contains(entry.getKey())) {
					Element attrElement = createChildElement(node, "attr");
					attrElement.setAttribute("name", entry.getKey());
					CDATASection cdataSection = attrElement.getOwnerDocument().createCDATASection(entry.getValue());
					attrElement.appendChild(cdataSection);
				} else {
					node.setAttribute(entry.getKey(), entry.getValue());
				}
				
			}
		}
	}

	private static void writeEdges(Collection<MEdge> edges, Element phaseElement) {
		for (MEdge edge : edges) {
			Element edgeElement = createChildElement(phaseElement, "Edge");
			edgeElement.setAttribute("id", edge.getId());
			// Endpoints are encoded as component id, a colon and the port index, for example
			// "STAGE__1__STEP__2:0". Every edge must carry metadata, because its id is
			// dereferenced here.
			edgeElement.setAttribute("fromNode", edge.getSource().getId() + ":" + edge.getSourcePortIndex());
			edgeElement.setAttribute("toNode", edge.getTarget().getId() + ":" + edge.getTargetPortIndex());
			edgeElement.setAttribute("metadata", edge.getMetadata().getId());
			edgeElement.setAttribute("debugMode", edge.getDebugMode().name());
		}
	}
	
}
