/*
 * Sends the records that reach a subgraph output into a connector subgraph and builds error
 * routing and reject handling around it, based on the target's error-handling setting. The router
 * and the components that feed the subgraph stay in the phase of the output. The subgraph and the
 * reject pipeline go into phase 1. Records carry an id field, so rejects reported by the subgraph
 * can be joined back to the records that were sent. In dry run a trash component takes the place
 * of the subgraph.
 */
package org.aldetec.wrangler.job.model.target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.SubgraphUtils;
import org.aldetec.util.file.SandboxUrlUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.WDataConnector;
import org.aldetec.wrangler.metadata.ConnectorValidator;

public class WConnectorTarget extends WTarget implements WDataConnector {

	public static final String SUBGRAPH_COMPONENT = "SUBGRAPH";
	private static final String SIMPLE_COPY_COMPONENT = "SIMPLE_COPY";
	private static final String FAIL_COMPONENT = "FAIL";
	private static final String EXT_MERGE_JOIN_COMPONENT = "EXT_MERGE_JOIN";
	private static final String EXT_SORT_COMPONENT = "EXT_SORT";
	private static final String MERGE_COMPONENT = "MERGE";
	private static final String TRASH_COMPONENT = "TRASH";
	
	private static final String JOB_URL_PROPERTY = "jobURL";
	
	/**
	 * The sort and join keys in convert spell this name out literally, so they must change along
	 * with it.
	 */
	public static final String ID_FIELD = "wranglerId";
	public static final String REJECT_COLUMN_FIELD = "rejectReasonFieldName";
	public static final String REJECT_MESSAGE_FIELD = "rejectReasonMessage";
	
	private String libraryCode;
	private String connectorPath;
	private Map<String, String> parameters;
	private DataRecordMetadata metadata;
	/**
	 * Set by the caller; convert treats output port 0 of the subgraph as a reject stream only when
	 * this is true.
	 */
	private boolean subgraphHasRejectPort;
	
	public WConnectorTarget(String name) {
		super(name);
	}
	
	
	public void setSubgraphHasRejectPort(boolean subgraphHasRejectPort) {
		this.subgraphHasRejectPort = subgraphHasRejectPort;
	}
	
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
	
	@Override
	public void convert(MComponent subgraphOutput, String contextUrl, JobModelConverter.ConversionMode mode) {
		
		MPhase phase = subgraphOutput.getPhase();
		MGraph graph = phase.getGraph();

		String componentId = GraphModelUtils.generateTargetId();

		// The subgraph and the reject components that follow it go into phase 1, apart from the
		// phase that holds the subgraph output.
		MPhase subgraphPhase = graph.getOrCreatePhase(1);

		// Validation runs before any metadata or component is added to the graph.
		ConnectorValidator.validateTargetConnector(this);

		MMetadata inputMetadata = subgraphOutput.getInputEdges().get(0).getMetadata();
		// clean metadata for subgraph
		MMetadata subgraphMetadata = inputMetadata.createCopy("subgraphMetadata");
		// The copy sent to the subgraph drops internal fields and gains the id field that subgraph
		// rejects are keyed on.
		subgraphMetadata.removeInternalFields();
		subgraphMetadata.addIdField();
		graph.addMetadata(subgraphMetadata);

		// create metadata for subgraph rejects
		MMetadata subgraphRejectMetadata = getSubgraphRejectMetadata(graph);
		graph.addMetadata(subgraphRejectMetadata);

		
		MComponent subgraph = null;
		MComponent trash = null;
		// In dry run no subgraph is created and subgraph stays null; each branch below that uses
		// it checks the mode first.
		if (mode == JobModelConverter.ConversionMode.DRY_RUN) {
			trash = phase.addComponent(componentId + "_TRASH", TRASH_COMPONENT, "Dry run trasher");
		} else {
			subgraph = subgraphPhase.addComponent(componentId, SUBGRAPH_COMPONENT, getName());
			String connectorUrl = SandboxUrlUtils.getSandboxPath(libraryCode, connectorPath);
			subgraph.setProperty(JOB_URL_PROPERTY, connectorUrl);
			// Each parameter becomes a custom attribute of the subgraph component, with its key
			// mapped by SubgraphUtils.
			for (Map.Entry<String, String> p: parameters.entrySet()) {
				subgraph.setProperty(SubgraphUtils.getCustomSubgraphAttribute(p.getKey()), p.getValue());
			}
		}

		// router
		MComponent errorRouter = phase.addComponent(componentId + "_ERROR_ROUTER", "REFORMAT", "Error router");
		// The router receives the unchanged input metadata; its port 0 carries records onward and
		// its port 1 leads to reject handling, the Fail component or the reject transformer.
		subgraphOutput.connectOutputEdge(0, errorRouter, 0, inputMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
				"toErrorHandler");

		if (getErrorHandling() == ErrorHandling.FAIL_JOB) {
			errorRouter.setProperty("transform", WranglerCTLGenerator.getConnectorTargetFailRouterCode());

			// One mapping, generated from the subgraph metadata, is shared by the Fail component
			// on subgraph rejects and the one on router port 1.
			String failCode = WranglerCTLGenerator.getConnectorTargetFailCode(subgraphMetadata);
			
			if (mode == JobModelConverter.ConversionMode.DRY_RUN) {
				errorRouter.connectOutputEdge(0, trash, 0, subgraphMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
						"toTrash");
			} else {
				errorRouter.connectOutputEdge(0, subgraph, 0, subgraphMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
						"toSubgraph");
				// Output port 0 of the subgraph is wired to Fail only when the subgraph has a
				// reject port; in dry run this component is never created.
				if (subgraphHasRejectPort) {
					// Fail component for subgraph rejects
					MComponent failSubgraphReject = subgraphPhase.addComponent(componentId + "_FAIL_SUBGRAPH_REJECT", FAIL_COMPONENT, "Fail");
					failSubgraphReject.setProperty("mapping", failCode);
					
					subgraph.connectOutputEdge(0, failSubgraphReject, 0, subgraphRejectMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toFail1");
				}

			}	
			

			// Fail component for wrangler rejects
			MComponent failWranglerReject = phase.addComponent(componentId + "_FAIL_WRANGLER_REJECT", FAIL_COMPONENT, "Fail");
			failWranglerReject.setProperty("mapping", failCode);
			errorRouter.connectOutputEdge(1, failWranglerReject, 0, subgraphRejectMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
					"toFail2");

		} else if (getErrorHandling() == ErrorHandling.IGNORE_ERRORS) {
			
			// This is thrown after the router, the metadata and, outside dry run, the subgraph
			// have already been added to the graph.
			throw new UnsupportedOperationException("Option 'ignore errors' is not supported for connector targets");

		} else if (getErrorHandling() == ErrorHandling.SKIP_INVALID_RECORD) {
			errorRouter.setProperty("transform", WranglerCTLGenerator.getConnectorTargetRejectRouterCode());
			
			graph.initializeDictionaryForRejects();

			// metadata for intermediate records
			MMetadata intermediateMetadata = inputMetadata.createCopy("intermediateMetadata");
			intermediateMetadata.setName("intermediateMetadata");
			intermediateMetadata.addIdField();
			
			graph.addMetadata(intermediateMetadata);
			
			MComponent rejectTransformer = subgraphPhase.addComponent(componentId + "_REJECT_TRANSFORMER", "REFORMAT",
					"Reject transformer");
			rejectTransformer.setProperty("transform", WranglerCTLGenerator.getTargetRejectTransformerCode());
			
			if (mode == JobModelConverter.ConversionMode.DRY_RUN) {
				errorRouter.connectOutputEdge(0, trash, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
						"toTrash");
				errorRouter.connectOutputEdge(1, rejectTransformer, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
						"toRejectTransfomer");

			} else {
				// The cleaner's output edge uses the subgraph metadata, which has no internal
				// fields, so the star-map transform writes records in that narrower shape.
				MComponent cleaner = phase.addComponent(componentId + "_CLEANER", "REFORMAT", "Remove internal fields");
				cleaner.setProperty("transform", WranglerCTLGenerator.getStarMapTransform());
				cleaner.connectOutputEdge(0, subgraph, 0, subgraphMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
						"toSubgraph");

				if (subgraphHasRejectPort) {
					// Copy port 0 feeds the cleaner and therefore the subgraph, while port 1 feeds
					// slot 1 of the merge join, so the join sees the records the subgraph
					// received.
					MComponent simpleCopy = phase.addComponent(componentId + "_SIMPLECOPY", SIMPLE_COPY_COMPONENT, "Simple copy");
					errorRouter.connectOutputEdge(0, simpleCopy, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toSimpleCopy");
					simpleCopy.connectOutputEdge(0, cleaner, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toCleaner");
					
					// rejects sort
					String wranglerIdKeyAscending = "wranglerId(a)";
					MComponent extSort = subgraphPhase.addComponent(componentId + "_SORT", EXT_SORT_COMPONENT, "Sort subgraph rejects");
					extSort.setProperty("sortKey", wranglerIdKeyAscending);
	
					
					subgraph.connectOutputEdge(0, extSort, 0, subgraphRejectMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toSort");
	
					// merge join
					MComponent mergeJoin = subgraphPhase.addComponent(componentId + "_MERGEJOIN", EXT_MERGE_JOIN_COMPONENT, "Merge join");
					// With the key above this reads $wranglerId(a)#wranglerId(a);, the same id
					// field on both join inputs.
					mergeJoin.setProperty("joinKey", "$"+wranglerIdKeyAscending+"#"+wranglerIdKeyAscending+";");
					mergeJoin.setProperty("transform", WranglerCTLGenerator.getConnectorTargetRejectMergeCode());
					
					extSort.connectOutputEdge(0, mergeJoin, 0, subgraphRejectMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toMergeJoin1");
					simpleCopy.connectOutputEdge(1, mergeJoin, 1, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toMergeJoin2");
					
	
					// merge
					MComponent merge = subgraphPhase.addComponent(componentId + "_MERGE", MERGE_COMPONENT, "Merge");
					// Joined subgraph rejects come in on port 0 and router port 1 records on port
					// 1, merged by the id field into one stream for the reject transformer.
					merge.setProperty("mergeKey", ID_FIELD);
					
					mergeJoin.connectOutputEdge(0, merge, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toMerge1");
					errorRouter.connectOutputEdge(1, merge, 1, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toMerge2");
					
					merge.connectOutputEdge(0, rejectTransformer, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toRejectTransfomer");
				} else {
					// Without a reject port, router port 0 goes straight to the cleaner and only
					// router port 1 records reach the transformer.
					errorRouter.connectOutputEdge(0, cleaner, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toCleaner");
					errorRouter.connectOutputEdge(1, rejectTransformer, 0, intermediateMetadata, GraphModelUtils.TARGET_STAGE_NUMBER, GraphModelUtils.TARGET_STEP_NUMBER,
							"toRejectTransfomer");					
				}
			}

			// The reject writer is placed in phase 1 and comes from createRejectsWriterComponent,
			// which builds an Excel writer.
			MComponent rejectWriter = createRejectsWriterComponent(subgraphPhase);
			MMetadata rejectWriterMetadata = inputMetadata.createCopyForRejectFile(componentId + "_forRejectFile");

			rejectWriterMetadata.removeInternalFields();
			// The id used for matching is removed here, so it does not appear in the reject file.
			rejectWriterMetadata.removeField(ID_FIELD);
			
			graph.addMetadata(rejectWriterMetadata);
			
			rejectTransformer.connectOutputEdge(0, rejectWriter, 0, rejectWriterMetadata, GraphModelUtils.TARGET_STAGE_NUMBER,
					GraphModelUtils.TARGET_STEP_NUMBER, "toRejectWriter");
		}

	}
	
	
	/**
	 * Fixed layout for subgraph rejects: the long id, then the rejected column name and the
	 * message, with newline-ended records and bar-separated fields.
	 */
	private static MMetadata getSubgraphRejectMetadata(MGraph graph) {
		List<MMetadataField> fields = new ArrayList<>();
		
		fields.add(new MMetadataField(ID_FIELD, null, MMetadataFieldType.LONG));
		fields.add(new MMetadataField(REJECT_COLUMN_FIELD, null, MMetadataFieldType.STRING));
		fields.add(new MMetadataField(REJECT_MESSAGE_FIELD, null, MMetadataFieldType.STRING));
		
		return new MMetadata(graph, "subgraphRejects", "subgraphRejects", null, "\n", '|', null, 0, null, fields);
	}


	@Override
	public MComponent createRejectsWriterComponent(MPhase phase) {
		return WExcelTarget.createExcelRejectsWriter(phase, getEncodedRejectsFilePath());
	}

	
	@Override
	public String getRawRejectsFilePath() {
		// For a target named Orders this gives data-out/Orders__rejected.xlsx.
		return "data-out/" + getName() + "__rejected.xlsx";
	}

}
