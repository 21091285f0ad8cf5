/*
 * Models a source backed by a connector subgraph from a library, configured through string
 * parameters. Its metadata is not detected but set from outside and returned unchanged, and
 * detection for a new source is not supported. In the graph the subgraph component feeds a
 * type-converting Reformat, then a source row number filler, then the consumer, with a separate
 * metadata definition on each of the three edges.
 */
package org.aldetec.wrangler.job.model.source;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.SubgraphUtils;
import org.aldetec.util.file.SandboxUrlUtils;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.WDataConnector;
import org.aldetec.wrangler.metadata.ConnectorValidator;
import org.aldetec.wrangler.metadata.DetectedMetadata;

public class WConnectorSource extends WSource implements WDataConnector {
	private static final long serialVersionUID = 8226163765331413670L;
	
	private static final String SUBGRAPH_COMPONENT = "SUBGRAPH";
	private static final String JOB_URL_PROPERTY = "jobURL";
	
	private String libraryCode;
	private String connectorPath;
	private Map<String, String> parameters;
	/**
	 * Set through setDataRecordMetadata and null until then.
	 */
	private DataRecordMetadata metadata;
	
	/**
	 * Initializes data connector.
	 * @param name name of the data source
	 */
	public WConnectorSource(String name) {
		super(name);
	}
	

	//////////////////////////////// PUBLIC METHODS ///////////////////////////////
	public void setLibraryCode(String libraryCode) {
		this.libraryCode = libraryCode;
	}
	
	public void setConnectorPath(String connectorPath) {
		this.connectorPath = connectorPath;
	}
	
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
	
	
	public void setDataRecordMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}
	
	@Override
	public String getLibraryCode() {
		return libraryCode;
	}
	
	@Override
	public String getConnectorPath() {
		return connectorPath;
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	
	/////////////////////////// EXTENDING METHODS ///////////////////////////
	
	@Override
	public int parametersHash() {
		// Metadata and name are left out, so only the library, path, parameters and record limit
		// change the hash.
		return Objects.hash(libraryCode, connectorPath, parameters, getRecordLimit());
	}
	

	@Override
	public DataRecordMetadata autodetectMetadataForGraph(URL contextUrl) {
		// Nothing is detected: whatever was set, possibly null, is returned.
		return metadata;
	}
	
	
	@Override
	public DetectedMetadata autodetectMetadataForNewSource(URL contextUrl) {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	protected void convertToGraph(MComponent subgraphInput, WranglerMetadataProvider provider, String contextUrl, int stageNum, int stepNum) {
		MPhase phase = subgraphInput.getPhase();
		MGraph graph = phase.getGraph();
		
		String componentId = GraphModelUtils.generateSourceId(stageNum, stepNum);
		
		// Validation runs before any component is added to the phase.
		ConnectorValidator.validateSourceConnector(this);
		MComponent connector = phase.addComponent(componentId, SUBGRAPH_COMPONENT, getName());
		String connectorUrl = SandboxUrlUtils.getSandboxPath(libraryCode, connectorPath);
		connector.setProperty(JOB_URL_PROPERTY, connectorUrl);
		
		// Each parameter becomes a custom subgraph attribute on the connector; the map must be
		// non-null at this point.
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			connector.setProperty(SubgraphUtils.getCustomSubgraphAttribute(p.getKey()), p.getValue());
		}
		// If user set data preview limit, use it as the NUM_OF_PREVIEW_RECORDS parameter of the connector
		if (getRecordLimit() != null) {
			Map<String, String> mappings = new HashMap<>();
			mappings.put("NUM_OF_PREVIEW_RECORDS", getRecordLimit().toString());
			connector.setProperty("inputMapping", WranglerCTLGenerator.mappingTransform(mappings));
		}
		
		// Uses the subgraph-specific type converter transform rather than the file-source one.
		MComponent reformat = phase.addComponent(componentId + "_TYPE_CONVERTER", "REFORMAT", getName() + " - type converter");
		reformat.setProperty("transform", WranglerCTLGenerator.getSubgraphSourceTypeConverterCode());
		
		MComponent sourceRowNumFiller = addSourceRowNumFiller(phase, componentId, getName());
		
		// Metadata of the subgraph output edge
		MMetadata autoDetectedMetadata = provider.autodetectMetadataForGraph(this, graph, contextUrl);
		
		// Enhanced copy of the first metadata for the type converter output edge
		MMetadata transformMetadata = autoDetectedMetadata.createCopy(autoDetectedMetadata.getId() + "_enhanced");
		MMetadata.enhanceMetadata(transformMetadata);
		
		// As output create another metadata copy, that has custom formats assigned
		MMetadata outputMetadata = transformMetadata.createCopy(transformMetadata.getId() + "_withUserFormats");
		
		// Add the metadata definitions to the graph
		graph.addMetadata(autoDetectedMetadata);
		graph.addMetadata(transformMetadata);
		graph.addMetadata(outputMetadata);
		
		// All three edges go from output port 0 to input port 0, chaining connector, converter,
		// filler and subgraphInput in that order.
		connector.connectOutputEdge(0, reformat, 0, autoDetectedMetadata, stageNum, stepNum, "fromSubgraph");
		reformat.connectOutputEdge(0, sourceRowNumFiller, 0, transformMetadata, stageNum, stepNum, "fromTypeConverter");
		sourceRowNumFiller.connectOutputEdge(0, subgraphInput, 0, outputMetadata, stageNum, stepNum, "fromSourceRowNumFiller");
	}
	
}
