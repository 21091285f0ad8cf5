/*
 * Replaces error values in one column by adding a REFORMAT component to the input edge's phase.
 * The replacement is either a literal value, turned into a constant of the column's type, or a
 * formula passed through unchanged. Either way, it is handed to WranglerCTLGenerator together with
 * the column name. The column set stays the same, so the output edge reuses the input metadata.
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
import org.aldetec.wrangler.job.model.step.property.ValueOrFormula;

public class WReplaceErrors extends WStep {
	
	public static final String STEP_TYPE = "REPLACE_ERRORS";
	public static final String PROPERTY_INPUT_COLUMN_NAME = "inputColumnName";
	public static final String PROPERTY_REPLACEMENT = "replacement";
	
	//see the property of the same name
	private String inputColumnName;
	
	//see the property of the same name
	private ValueOrFormula replacement;
	
	public WReplaceErrors() {
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		
		MPhase phase = inputEdge.getSourcePhase();

		//construct the reformat component and its transformation:
		MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());
		// The component is connected before the column check runs.
		inputEdge.connect(reformat, 0); //connect the reformat
		
		//check, if the column exists:
		MMetadata inputMetadata = inputEdge.getMetadata();
		MMetadataField inputField = inputMetadata.getField(inputColumnName);
		if (inputField == null) {
			reportConversionError(
					"Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist",
					PROPERTY_INPUT_COLUMN_NAME);
		}
		// Marks the column as read by this step.
		conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
		
		String replaceExpression;
		// For a literal value, the column's type decides how the text is written as a constant.
		if (replacement.getSelection() == ValueOrFormula.Selection.VALUE) {
						
			//create constant from input String:
			replaceExpression = StepUtils.createConstant(inputField.getType(), replacement.getValueOrFomula(), this, PROPERTY_REPLACEMENT);
		} else {
			// A formula is inserted into the transform as given, without any conversion.
			replaceExpression = replacement.getValueOrFomula(); //transformation has to be given
		}

		String ctlCode = null;
		// Any exception from generating the code is caught here and reported against the
		// replacement property.
		try {
			ctlCode = WranglerCTLGenerator.getReplaceErrorsTransform(inputColumnName, replaceExpression, StepContext.of(this, inputMetadata));
		} catch (Exception e) {
			reportConversionError(
					"Could not convert replacement code",
					e,
					PROPERTY_REPLACEMENT);
		}
		reformat.setProperty("transform", ctlCode);			
		
		// The input metadata is returned unchanged, because only values are replaced and no
		// columns change.
		return new MEdge.BetweenStepEdge(reformat, 0, inputMetadata, 
				getStage().getNumber(), getNumber());
	}
	
	public void setInputColumnName(String inputColumnName) {
		this.inputColumnName = inputColumnName;
	}
	
	public void setReplacement(ValueOrFormula replacement) {
		this.replacement = replacement;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// The replacement is serialized together with its selection, so fromProperties can restore
		// whether it was a value or a formula.
		return createProperties(
				PROPERTY_INPUT_COLUMN_NAME, inputColumnName, 
				PROPERTY_REPLACEMENT, ValueOrFormula.serialize(replacement));
	}
	
	/**
	 * Deserializes the step from the properties.
	 * 
	 * @param properties
	 *            the properties
	 * @return the step instance
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WReplaceErrors step = new WReplaceErrors();
		step.setInputColumnName(properties.get(PROPERTY_INPUT_COLUMN_NAME));
		step.setReplacement(ValueOrFormula.deserialize(properties.get(PROPERTY_REPLACEMENT)));
				
		return step;
	}
}
