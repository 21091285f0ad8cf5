/*
 * Renames one column by adding a REFORMAT component to the input edge's phase. It also creates a
 * copy of the input metadata with that field renamed, and this copy becomes the metadata of the
 * step's output edge. The CTL transform is generated from the old name and the name the renamed
 * field actually received. Both names are saved as separate properties and restored by
 * fromProperties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WRenameColumn extends WStep {

	public static final String STEP_TYPE = "RENAME_COLUMN";
	public static final String PROPERTY_INPUT_COLUMN_NAME = "inputColumnName";
	public static final String PROPERTY_NEW_COLUMN_NAME = "newColumnName";
	
	private String inputColumnName;
	private String newColumnName;
	
	public WRenameColumn() {
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		
		MPhase phase = inputEdge.getSourcePhase();
		
		// One id is shared by the component and the copied metadata.
		String stepId = generateStepId();
		
		//construct the reformat component and its transformation:
		MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());
		// The component is connected before the column check runs.
		inputEdge.connect(reformat, 0); //connect the reformat
		
		//check, if the column to rename exists:
		MMetadata inputMetadata = inputEdge.getMetadata();
		MMetadataField inputField = inputMetadata.getField(inputColumnName);
		if (inputField == null) {
			reportConversionError(
					"Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist",
					PROPERTY_INPUT_COLUMN_NAME);
		} else {
			conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
		}
		
		//construct the new metadata:
		MMetadata outputMetadata = copyMetadata(inputMetadata, stepId);
		// renameField returns the renamed field, whose name is read below instead of using
		// newColumnName directly.
		MMetadataField outputField = outputMetadata.renameField(inputColumnName, newColumnName);
		
		// Registers the new metadata with the graph so the output edge can refer to it.
		phase.getGraph().addMetadata(outputMetadata);
		
		//the renamed field holds the normalized new column name:
		String normalizedNewColumnName = outputField.getName();
		
		// The step context carries both the input and output metadata, which lets the generated
		// transform map between the old and new field.
		reformat.setProperty("transform", 
				WranglerCTLGenerator.getRenameColumnTransform(inputColumnName, normalizedNewColumnName, StepContext.of(this, inputMetadata, outputMetadata)));
		
		// The output edge carries the renamed metadata rather than the input metadata.
		return new MEdge.BetweenStepEdge(reformat, 0, outputMetadata,
				getStage().getNumber(), getNumber());
	}
	
	public void setInputColumnName(String inputColumnName) {
		this.inputColumnName = inputColumnName;
	}

	public void setNewColumnName(String newColumnName) {
		this.newColumnName = newColumnName;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(
				PROPERTY_INPUT_COLUMN_NAME, inputColumnName,
				PROPERTY_NEW_COLUMN_NAME, newColumnName);
	}
	
	/**
	 * Deserializes the step from the properties.
	 * 
	 * @param properties
	 *            the properties
	 * @return the step instance
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WRenameColumn step = new WRenameColumn();
		// A missing key passes null into the setter.
		step.setInputColumnName(properties.get(PROPERTY_INPUT_COLUMN_NAME));
		step.setNewColumnName(properties.get(PROPERTY_NEW_COLUMN_NAME));
				
		return step;
	}
}
