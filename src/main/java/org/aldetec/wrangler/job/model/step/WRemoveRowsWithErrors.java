/*
 * Turns the step into a single REFORMAT component, added to the phase of the input edge, whose
 * generated transform drops rows with errors either in one chosen column or in any column. Before
 * the component is built, the chosen column is checked against the input metadata and reported as
 * used. The step is saved to and restored from one serialized errorPosition property.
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
import org.aldetec.wrangler.job.model.step.property.FilterColumnSelection;

public class WRemoveRowsWithErrors extends WStep  {
	
	public static final String STEP_TYPE = "REMOVE_ROWS_WITH_ERRORS";
	public static final String PROPERTY_ERROR_POSITION = "errorPosition";
	
	/**
	 * Must be set before convertToGraph runs, because its selection decides whether one named
	 * column or every column is checked.
	 */
	private FilterColumnSelection errorPosition;
	
	public WRemoveRowsWithErrors() {
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		
		MPhase phase = inputEdge.getSourcePhase();
		
		
		//resolve the column name (ANY = null) and check, if the selected column name is valid:
		boolean isAnyColumn = errorPosition.getSelection() == FilterColumnSelection.Selection.ANY;
		// A null column name is how the ANY selection reaches the transform's columnName property.
		String columnName = isAnyColumn ? null : errorPosition.getColumnName();
		if (!isAnyColumn) {
			MMetadata inputMetadata = inputEdge.getMetadata();
			MMetadataField inputField = inputMetadata.getField(columnName);
			if (inputField == null) {
				reportConversionError(
						"Column " + StringUtils.apostrophe(columnName) + " doesn't exist",
						PROPERTY_ERROR_POSITION);
			}
			// Tells the usage tracker that this step reads the selected column.
			conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
		}
		
		
		//construct the reformat component and its transformation:
		MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());
		
		reformat.setProperty("transform", WranglerCTLGenerator.getRemoveRowsWithErrorsCode());
		// Holds null when the ANY selection was chosen, and the column name otherwise.
		reformat.setProperty("columnName", columnName);
		
		inputEdge.connect(reformat, 0);
		
		// The output edge reuses the input metadata unchanged, so later steps see the same
		// columns.
		return new MEdge.BetweenStepEdge(reformat, 0, inputEdge.getMetadata(),
				getStage().getNumber(), getNumber());
	}
	
	public void setErrorPosition(FilterColumnSelection errorColumn) {
		this.errorPosition = errorColumn;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		// The property key written here is the same one fromProperties reads back.
		return createProperties(PROPERTY_ERROR_POSITION,
				FilterColumnSelection.serialize(errorPosition));
	}

	/**
	 * Deserializes the step from the properties.
	 * 
	 * @param properties
	 *            the properties
	 * @return the step instance
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WRemoveRowsWithErrors step = new WRemoveRowsWithErrors();
		step.setErrorPosition(FilterColumnSelection.deserialize(properties.get(PROPERTY_ERROR_POSITION)));
				
		return step;
	}
}
