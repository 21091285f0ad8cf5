/*
 * Builds a REFORMAT component that joins several input columns into one new string column.
 * convertToGraph attaches the component to the incoming edge's phase and checks that every
 * selected column and the target-position anchor exist in the input metadata. It reports usage of
 * those it finds, copies the metadata with a new STRING field at the target position and generates
 * the CTL that does the join. A new edge carrying the extended metadata is handed to the next
 * step. fromProperties sets only these five settings.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.ColumnPosition;
import org.aldetec.wrangler.job.model.step.property.MultiColumnSelection;

/**
 * Merges multiple columns to one
 */
public class WMergeColumns extends WStep {
	
	public static final String STEP_TYPE = "MERGE_COLUMNS";
	
	public static final String PROPERTY_INPUT_COLUMN_NAMES = "inputColumnNames";
	public static final String PROPERTY_DELIMITER = "delimiter";
	public static final String PROPERTY_IGNORE_EMPTY = "ignoreEmpty";
	public static final String PROPERTY_TARGET_COLUMN_NAME = "targetColumnName";
	public static final String PROPERTY_TARGET_COLUMN_POSITION = "targetColumnPosition";
	
	private MultiColumnSelection inputColumnNames;
	private String delimiter;
	private boolean ignoreEmpty;
	private String targetColumnName;
	private ColumnPosition targetColumnPosition;
	
	public void setInputColumnNames(MultiColumnSelection inputColumnNames) {
		this.inputColumnNames = inputColumnNames;
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setIgnoreEmpty(boolean ignoreEmpty) {
		this.ignoreEmpty = ignoreEmpty;
	}

	public void setTargetColumnName(String targetColumnName) {
		this.targetColumnName = targetColumnName;
	}
	
	public void setTargetColumnPosition(ColumnPosition targetColumnPosition) {
		this.targetColumnPosition = targetColumnPosition;
	}

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		MPhase phase = inputEdge.getSourcePhase();
		
		// The same id names both the component and the copied output metadata.
		String stepId = generateStepId();
		// reformat
		MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());
		// The incoming edge feeds input port 0 of the new reformat.
		inputEdge.connect(reformat, 0);
		
		// check and track column names
		MMetadata inputMetadata = inputEdge.getMetadata();
		// Missing names are gathered first so that one error lists them all, e.g. a job selecting
		// a, b and c where a and c are absent gets a single "Columns ..." message naming both.
		List<String> missingFields = new ArrayList<>();
		for (String columnName: inputColumnNames.getColumnList()) {
			MMetadataField sourceField = inputMetadata.getField(columnName);
			if (sourceField == null) {
				missingFields.add(StringUtils.apostrophe(columnName));
				continue;
			}
			// Only columns that are found are reported to the usage tracker.
			conversionContext.getUsageTracker().reportUsedInputColumn(this, sourceField);
		}
		if (missingFields.size() == 1) {
			reportConversionError("Column " + missingFields.get(0) + " doesn't exist", PROPERTY_INPUT_COLUMN_NAMES);
		} else if (missingFields.size() > 1) {
			reportConversionError("Columns " + String.join(", ", missingFields) + " don't exist", PROPERTY_INPUT_COLUMN_NAMES);
		}
		// An index of -1 means the column the position refers to is not in the input.
		int targetPosition = targetColumnPosition.getMetadataFieldIndex(inputMetadata);
		if (targetPosition == -1) {
			reportConversionError("Column " + StringUtils.apostrophe(targetColumnPosition.getColumnName()) + " doesn't exist",
					PROPERTY_TARGET_COLUMN_POSITION);
		} else {
			// Usage of the anchor column is reported only when the position resolved.
			targetColumnPosition.reportUsedInputColumn(this, inputMetadata, conversionContext.getUsageTracker());
		}

		// metadata
		MMetadata outputMetadata = copyMetadata(inputMetadata, stepId);
		// The merged column is always STRING, whatever the types of the source columns.
		MMetadataField targetField = new MMetadataField(targetColumnName, null, MMetadataFieldType.STRING);
		// The new field goes at the index resolved from targetColumnPosition, so the merged column
		// lands where the user placed it.
		outputMetadata.addField(targetField, targetPosition);
		phase.getGraph().addMetadata(outputMetadata);
		
		// transform
		String ctlCode = null;
		// A RuntimeException from CTL generation is reported rather than thrown; ctlCode then
		// stays null and is still set as the transform.
		try {
			ctlCode = WranglerCTLGenerator.getMergeColumnsTransform(inputColumnNames.getColumnList(), delimiter,
					ignoreEmpty, targetField.getName(), StepContext.of(this, inputMetadata, outputMetadata));
		} catch (RuntimeException e) {
			reportConversionError("Could not convert transformation code", e, null);
		}
		
		reformat.setProperty("transform", ctlCode);
		
		// The returned edge leaves output port 0 of the reformat with the extended metadata,
		// tagged with this step's stage and number.
		return new MEdge.BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(
				PROPERTY_INPUT_COLUMN_NAMES, MultiColumnSelection.serialize(inputColumnNames),
				PROPERTY_DELIMITER, delimiter,
				PROPERTY_IGNORE_EMPTY, Boolean.toString(ignoreEmpty),
				PROPERTY_TARGET_COLUMN_NAME, targetColumnName,
				PROPERTY_TARGET_COLUMN_POSITION, ColumnPosition.serialize(targetColumnPosition));
	}
	
	public static WStep fromProperties(Map<String,String> properties) {
		WMergeColumns step = new WMergeColumns();
		step.setInputColumnNames(MultiColumnSelection.deserialize(properties.get(PROPERTY_INPUT_COLUMN_NAMES)));
		step.setDelimiter(properties.get(PROPERTY_DELIMITER));
		// Boolean.valueOf yields false for a missing or non-"true" value, so ignoreEmpty defaults
		// off.
		step.setIgnoreEmpty(Boolean.valueOf(properties.get(PROPERTY_IGNORE_EMPTY)));
		step.setTargetColumnName(properties.get(PROPERTY_TARGET_COLUMN_NAME));
		step.setTargetColumnPosition(ColumnPosition.deserialize(properties.get(PROPERTY_TARGET_COLUMN_POSITION)));
		return step;
	}

}
