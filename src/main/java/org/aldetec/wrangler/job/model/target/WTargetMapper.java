/*
 * Turns a set of target-column mappings into a REFORMAT component between the last job step and
 * the subgraph output, or links the two directly when no target metadata is set. convert first
 * checks every mapping against the target metadata and the last step's metadata, then throws one
 * TargetMapperConversionException listing every problem found. Only after that does it generate
 * the transform from the mappings. The checks rewrite mapped values in place: constants become CTL
 * literals, and some column mappings are flagged for string conversion, and the CTL generator
 * reads those changes.
 */
package org.aldetec.wrangler.job.model.target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MGraph;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.WModelElement;
import org.aldetec.wrangler.job.model.exception.ConversionException;
import org.aldetec.wrangler.job.model.exception.TargetMapperConversionException;
import org.aldetec.wrangler.job.model.step.StepUtils;
import org.aldetec.wrangler.metadata.ConnectorValidator;

/**
 * Target mapping of Wrangler.
 * It maps preview and its computed columns to target columns.
 */
public class WTargetMapper extends WModelElement {

	/**
	 * Target record layout; while it is null, convert adds no mapper and data passes straight
	 * through.
	 */
	private DataRecordMetadata targetMetadata;

	/**
	 * Target column name to mapped value; the TreeMap keeps iteration, and so the order of
	 * per-mapping errors, alphabetical by target name.
	 */
	private SortedMap<String, WTargetColumnMappedValue> mappings = new TreeMap<>();

	public void setTargetMetadata(DataRecordMetadata targetMetadata) {
		this.targetMetadata = targetMetadata;
	}

	public void convert(MEdge.BetweenStepEdge lastStepEdge, MComponent subgraphOutput) {
		// Without target metadata there is nothing to map, so the last step feeds port 0 of the
		// subgraph output unchanged.
		if (targetMetadata == null) {
			lastStepEdge.connect(subgraphOutput, 0);
			return;
		}
		//validate target metadata
		ConnectorValidator.validateTargetMetadata(targetMetadata);
		MPhase phase = subgraphOutput.getPhase();
		MGraph graph = phase.getGraph();
		
		//get the graph metadata from the last step
		MMetadata jobMetadata = lastStepEdge.getMetadata();
		MMetadata outputMetadata;
		// The engine metadata is converted and registered in the graph so the mapper's output edge
		// can carry it.
		outputMetadata = MMetadata.fromEngineMetadata(targetMetadata, graph, "mapperMeta", true);
		MMetadata.enhanceMetadata(outputMetadata);
		graph.addMetadata(outputMetadata);
		// Errors are gathered instead of thrown at once so a single exception can list every bad
		// mapping.
		List<TargetMapperConversionException.MappingError> mappingErrors = new ArrayList<>();
		for (Map.Entry<String, WTargetColumnMappedValue> mapping : mappings.entrySet()) {
			String targetFieldName = mapping.getKey();
			WTargetColumnMappedValue targetColumnMappedValue = mapping.getValue();
			// Each error starts with the target name but is added to the list only when a check
			// fails.
			TargetMapperConversionException.MappingError error = new TargetMapperConversionException.MappingError();
			error.targetField = targetFieldName;
			MMetadataField targetField = outputMetadata.getField(targetFieldName);
			if (targetField == null) {
				error.errorMessage = "Target column does not exist";
				mappingErrors.add(error);
				continue;
			}
			
			// Any type other than JOB_COLUMN, including a null type, goes to the constant branch
			// below.
			if (targetColumnMappedValue.getType() == WTargetColumnMappedValueType.JOB_COLUMN) {
				String jobFieldName = targetColumnMappedValue.getValue();
				error.jobField = jobFieldName;
				MMetadataField jobField = jobMetadata.getField(jobFieldName);
				if (jobField == null) {
					error.errorMessage = "Preview column does not exist";
					mappingErrors.add(error);
					continue;
				}
				
				//check mapped to target compatibility (e.g. timestamp -> timestamp)
				if (!isMappedTargetFieldCompatible(jobField.getType(), targetField.getType())) {
					error.errorMessage = "Data types do not match";
					mappingErrors.add(error);
					continue;
				}
				
				//if the source field is different type than target but, e.g. source type string fits the target numeric column then target value would be null
				//=> we need to convert source column to string in this case
				if (jobField.getType() != targetField.getType() && targetField.getType() == MMetadataFieldType.STRING) {
					targetColumnMappedValue.setConvertToString(true);
				}
			} else {
				//check constant compatibility
				try {
					String constant = targetColumnMappedValue.getValue();
					// On success the raw constant text is replaced by its CTL literal for the
					// target's type, which the generated transform uses; on failure the value is
					// left as it was.
					String ctlConstant = StepUtils.createConstant(targetField.getType(), constant);
					targetColumnMappedValue.setValue(ctlConstant);
				} catch (ConversionException e) {
					error.errorMessage = "Wrong data type or format of constant";
					mappingErrors.add(error);
				}
			}
		}
		
		//check all mandatory columns are mapped
		for (DataFieldMetadata targetFieldMeta : targetMetadata.getFields()) {
			String targetFieldName = targetFieldMeta.getName();
			WTargetColumnMappedValue targetColumnMapping = mappings.get(targetFieldName);
			if (!targetFieldMeta.isNullable() && targetColumnMapping == null) {
				TargetMapperConversionException.MappingError error = new TargetMapperConversionException.MappingError();
				error.targetField = targetFieldName;
				error.errorMessage = "Required column is unmapped";
				mappingErrors.add(error);
			}
		}
		
		if (!mappingErrors.isEmpty()) { //report all errors at once
			// The heading is singular or plural by error count, and nothing is added to the graph
			// while any error exists.
			String topLevelMessage = "Mapping problem:";
			if (mappingErrors.size() > 1) {
				topLevelMessage = "Mapping problems:";
			}
			throw new TargetMapperConversionException(this, topLevelMessage, mappingErrors);
		}
		
		String componentId = GraphModelUtils.generateTargetMapperId();
		MComponent reformat = phase.addComponent(componentId + "_MAPPER", "REFORMAT", "Mapper");
		reformat.setProperty("transform", WranglerCTLGenerator.getTargetMapperCode(mappings, targetMetadata));
		lastStepEdge.connect(reformat, 0);
		// The mapper's output edge carries the converted target metadata, fixed stage and step
		// numbers and the edge id suffix declared below.
		reformat.connectOutputEdge(0, subgraphOutput, 0, outputMetadata, GraphModelUtils.TARGET_MAPPER_STAGE_NUMBER, GraphModelUtils.TARGET_MAPPER_STEP_NUMBER, OUTPUT_EDGE_ID_SUFFIX);
	}

	/**
	 * Returns the live map, not a copy, so changes made through it affect the next conversion.
	 */
	public SortedMap<String, WTargetColumnMappedValue> getAllMappings() {
		return mappings;
	}

	/**
	 * A later call for the same target column replaces the earlier mapping.
	 */
	public void addMapping(String targetColumn, WTargetColumnMappedValue mappedValue) {
		mappings.put(targetColumn, mappedValue);
	}

	/**
	 * Equal types always match; otherwise only INTEGER, LONG, DECIMAL, DATE and BOOLEAN may go to
	 * STRING, and INTEGER or LONG to DECIMAL, so STRING to INTEGER returns false.
	 */
	private boolean isMappedTargetFieldCompatible(MMetadataFieldType jobFieldType, MMetadataFieldType targetFieldType) {
		if (jobFieldType == targetFieldType) {
			return true;
		}
		//check <numeric,datetime> to string coercion is possible
		if (targetFieldType == MMetadataFieldType.STRING) {
			switch (jobFieldType) {
			case INTEGER:
			case LONG:
			case DECIMAL:
			case DATE:
			case BOOLEAN:
				return true;
			default:
				return false;
			}
		} else if (targetFieldType == MMetadataFieldType.DECIMAL) {
			//check <integer, long> to decimal coercion
			if (jobFieldType == MMetadataFieldType.INTEGER || jobFieldType == MMetadataFieldType.LONG) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Represents value which is mapped to target column.
	 * It is either constant or reference to a preview column (computed or source file column).
	 */
	public static class WTargetColumnMappedValue {
		private WTargetColumnMappedValueType type;
		private String value;
		/**
		 * Set by convert when a job column of another type feeds a STRING target.
		 */
		private boolean convertToString = false;
		
		public WTargetColumnMappedValueType getType() {
			return type;
		}
		public void setType(WTargetColumnMappedValueType type) {
			this.type = type;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public boolean isConvertToString() {
			return convertToString;
		}
		public void setConvertToString(boolean convertToString) {
			this.convertToString = convertToString;
		}
	}

	public enum WTargetColumnMappedValueType {
		CONSTANT, JOB_COLUMN
	}
	
	/**
	 * Id suffix for the edge from the mapper to the subgraph output.
	 */
	public static final String OUTPUT_EDGE_ID_SUFFIX = "toSubgraphOutput";
}
