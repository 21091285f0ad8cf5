/*
 * Encodes and decodes element ids that carry stage and step numbers, and marks components by
 * appending name suffixes. Ids are built as "STAGE__<stage>__STEP__<step>" plus optional
 * "__"-separated parts. getStageNumber and getStepNumber split on "__" and read the number that
 * follows the keyword, which lets validateComponentId check any generated id except the two
 * subgraph port ids. The findAndMark methods walk edge chains from a subgraph boundary component
 * and rename the component they reach, which isSourceComponent, isTargetComponent and
 * isRejectWriterComponent later detect by suffix.
 */
package org.aldetec.wrangler.graph.model;

import org.aldetec.enums.EdgeDebugMode;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.util.string.StringUtils;

/**
 * Utility methods for graph model generation and manipulation.
 *
 */
public class GraphModelUtils {
	
	public static final int SOURCE_STAGE_NUMBER = 0;
	public static final int SOURCE_STEP_NUMBER = 0;
	
	/**
	 * The target mapper and target use very large stage and step numbers, so their ids still parse
	 * through getStageNumber and getStepNumber.
	 */
	public static final int TARGET_MAPPER_STAGE_NUMBER = 888_888_888;
	public static final int TARGET_MAPPER_STEP_NUMBER = TARGET_MAPPER_STAGE_NUMBER;
	
	public static final int TARGET_STAGE_NUMBER = 999_999_999;
	public static final int TARGET_STEP_NUMBER = TARGET_STAGE_NUMBER;
	
	public static final int AFTER_SOURCE_EDGE_STAGE_NUM = 1;
	public static final int AFTER_SOURCE_EDGE_STEP_NUM = 0;
	
	//Suffix appended to the name of a step ending component
	private static final String STEP_ENDING_COMPONENT_MARKER = "__STEP_END";
	//Suffixes appended to the names of source and target components
	private static final String SOURCE_COMPONENT_MARKER = "__SOURCE";
	private static final String TARGET_COMPONENT_MARKER = "__TARGET";
	//Suffix appended to the name of the reject writer component
	private static final String REJECT_WRITER_COMPONENT_MARKER = "__REJECT_WRITER";

	public static final String SUBGRAPH_INPUT_ID = "SUBGRAPH_INPUT";
	public static final String SUBGRAPH_OUTPUT_ID = "SUBGRAPH_OUTPUT";
	
	public static final int POST_PROCESS_PHASE_NUMBER = 9999;
	
	public static final String MAPPING_SUBGRAPH_NAME_SUFFIX = "__mapping.sgrf";
		
	/**
	 * For example, (1, 2) gives "STAGE__1__STEP__2__SOURCE".
	 */
	public static String generateSourceId(int stageNum, int stepNum) {
		return "STAGE__" + stageNum + "__STEP__" + stepNum + "__SOURCE";
	}
	
	public static String generateTargetMapperId() {
		return "STAGE__" + TARGET_MAPPER_STAGE_NUMBER + "__STEP__" + TARGET_MAPPER_STEP_NUMBER + "__MAPPER";
	}
		
	public static String generateTargetId() {
		return "STAGE__" + TARGET_STAGE_NUMBER + "__STEP__" + TARGET_STEP_NUMBER + "__TARGET";
	}
	
	public static String generateStepId(int stageNum, int stepNum) {
		return "STAGE__" + stageNum + "__STEP__" + stepNum;
	}
	
	
	/**
	 * Only stage 1 is accepted, because the result carries just the step number: (1, 4) gives
	 * "Step4", and any other stage throws.
	 */
	public static String generateMetadataName(int stageNum, int stepNum) {
		if (stageNum != 1) {
			throw new IllegalStateException("Stage number != 1 requires changes in metadata naming");
		}
		
		return "Step" + stepNum;
	}

	/**
	 * Constructs edge id from the stage and step numbers.
	 */
	public static String constructEdgeId(int stage, int step) {
		// For example, (1, 3) gives "STAGE__1__STEP__3__Edge".
		return generateStepId(stage, step) + "__Edge";
	}
	
	/**
	 * Uses the first segment equal to the keyword and parses the segment after it. For example,
	 * "STAGE__1__STEP__3__Edge" splits into STAGE, 1, STEP, 3 and Edge, so STEP yields 3. A
	 * non-numeric next segment throws NumberFormatException.
	 */
	private static int getIdentifierNumber(String identifier, String elementId) {
		String[] segments = elementId.split("__");
		
		for(int i = 0; i < segments.length; i++) {
			if (identifier.equals(segments[i])) {
				return Integer.parseInt(segments[i + 1]);
			}
		}
		
		throw new IllegalArgumentException("ID " + StringUtils.apostrophe(elementId) + " does not contain stage/step information");
	}
	
	public static int getStepNumber(String elementId) {
		return getIdentifierNumber("STEP", elementId);
	}
	
	public static int getStageNumber(String elementId) {
		return getIdentifierNumber("STAGE", elementId);
	}
	
	public static String markStepEndingComponentName(String componentName) {
		return componentName + STEP_ENDING_COMPONENT_MARKER;
	}
	
	public static boolean isStepEndingComponent(String componentName) {
		return componentName.endsWith(STEP_ENDING_COMPONENT_MARKER);
	}
	
	public static void validateComponentId(String componentId) {
		try {
			// The two subgraph port ids are exempt because they carry no stage or step. Any
			// failure while parsing another id is wrapped as AldetecRuntimeException.
			if (!(componentId.equals(GraphModelUtils.SUBGRAPH_INPUT_ID) || componentId.equals(GraphModelUtils.SUBGRAPH_OUTPUT_ID))) {
				getStageNumber(componentId);
				getStepNumber(componentId);
			}
		} catch (Exception e) {
			throw new AldetecRuntimeException("Wrongly generated element id", e);
		}
	}

	private static void markSourceComponent(MComponent reader) {
		String markedName = reader.getName() + SOURCE_COMPONENT_MARKER;
		
		reader.setName(markedName);
	}
	
	private static void markTargetComponent(MComponent writer) {
		String markedName = writer.getName() + TARGET_COMPONENT_MARKER;
		
		writer.setName(markedName);
	}
	
	private static void markRejectWriterComponent(MComponent rejectWriter) {
		String markedName = rejectWriter.getName() + REJECT_WRITER_COMPONENT_MARKER;
		
		rejectWriter.setName(markedName);
	}
	
	public static boolean isSourceComponent(String componentName) {
		return componentName.endsWith(SOURCE_COMPONENT_MARKER);
	}
	
	public static boolean isTargetComponent(String componentName) {
		return componentName.endsWith(TARGET_COMPONENT_MARKER);
	}
	
	public static boolean isRejectWriterComponent(String componentName) {
		return componentName.endsWith(REJECT_WRITER_COMPONENT_MARKER);
	}
	
	/**
	 * Walks upstream through the edge on input port 0 until it reaches a component with no input
	 * edges, and returns that component.
	 */
	public static MComponent findSourceComponent(MComponent subgraphInput) {
		MComponent current = subgraphInput;
		
		while (current.getInputEdges().size() != 0) {
			current = current.getInputEdges().get(0).getSource();
		}
		
		return current;
	}
	
	public static void findAndMarkSourceComponent(MComponent subgraphInput) {
		markSourceComponent(findSourceComponent(subgraphInput));
	}
	
	public static void findAndMarkTargetComponent(MComponent subgraphOutput) {
		MComponent targetComponent = subgraphOutput;
		
		// Walks downstream through output port 0. It stops at a component with no output edges or
		// at a component of type "SUBGRAPH", and that stopping component is the one renamed.
		while (targetComponent.getOutputEdges().size() != 0 && !targetComponent.getType().equals("SUBGRAPH")) {
			targetComponent = targetComponent.getOutputEdges().get(0).getTarget();
		}
		
		markTargetComponent(targetComponent);
	}

	public static void findAndMarkRejectWriterComponent(MComponent subgraphOutput) {
		MComponent lastComponent = subgraphOutput;
		
		while (true) {
			if (lastComponent.getOutputEdges().size() == 0) {
				markRejectWriterComponent(lastComponent);
				return;
			}
			
			// Follows the edge keyed by size minus one, so a component with edges on ports 0 and 1
			// continues through port 1. The loop ends at the first component without output edges.
			int numberOfOutputEdges = lastComponent.getOutputEdges().size();
			lastComponent = lastComponent.getOutputEdges().get(numberOfOutputEdges - 1).getTarget();
		}
	}
	
	/**
	 * Changes every edge in every phase of the graph in place.
	 */
	public static void debugAllEdges(MGraph graph, EdgeDebugMode debugMode) {
		for (MPhase phase : graph.getPhases().values()) {
			for (MEdge edge : phase.getEdges().values()) {
				edge.setDebugMode(debugMode);
			}
		}
	}
	
}
