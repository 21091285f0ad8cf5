/*
 * Converts a free-form expression step into a REFORMAT component that writes the expression's
 * result into a target column, either a newly created one or an existing one that is overwritten.
 * The component takes the incoming edge on port 0. The returned edge carries either a copied
 * metadata with the target field typed AUTODETECT, or the input metadata itself when that copy
 * would change no types. CTL generation goes through generateCTLCode, which turns any failure into
 * a conversion error. The expression and the serialized target column are the two persisted
 * properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;
import org.aldetec.wrangler.job.model.step.property.ExpressionTargetColumn;

public class WExpression extends WStep {
	public static final String STEP_TYPE = "EXPRESSION";
	
	public static final String PROPERTY_EXPRESSION = "expression";
	public static final String PROPERTY_TARGET_COLUMN = "targetColumn";

	private String expression;
	private ExpressionTargetColumn targetColumn;			

	@Override
	public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
		String targetColumnName = targetColumn.getTargetColumnName();
		 
		MPhase phase = inputEdge.getSourcePhase();
		
		String stepId = generateStepId();
		MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());
		inputEdge.connect(reformat, 0);
		
		MMetadata inputMetadata = inputEdge.getMetadata(); 

		// The copy is made up front for both branches; the create branch always registers it with
		// the graph, while the overwrite branch registers it only if it ends up being the returned
		// metadata.
		MMetadata outputMetadata = copyMetadata(inputMetadata, stepId);
		if (targetColumn.getSelection() == ExpressionTargetColumn.Selection.CREATE_NEW) {
			phase.getGraph().addMetadata(outputMetadata);
			MMetadataField targetField = new MMetadataField(targetColumnName, null, MMetadataFieldType.AUTODETECT);
			// The index is the field count minus the internal-field count: with 6 fields of which
			// 2 are internal, the new field goes to index 4, ahead of the last two.
			int targetPosition = outputMetadata.getFields().size() - MMetadataField.INTERNAL_FIELDS.size();
			outputMetadata.addField(targetField, targetPosition);
			// The generated code is given the name the field reports rather than the configured
			// text, so the transform and the metadata refer to the same name.
			targetColumnName = targetField.getName();
			reformat.setProperty("transform", generateCTLCode(targetColumnName, inputMetadata, outputMetadata));
		} else if (targetColumn.getSelection() == ExpressionTargetColumn.Selection.OVERWRITE) {
			MMetadataField inputField = inputMetadata.getField(targetColumnName);
			if (inputField == null) {
				reportConversionError("Column " + StringUtils.apostrophe(targetColumnName) + " doesn't exist", PROPERTY_TARGET_COLUMN);
			}
			// Marks the existing column as consumed by this step in the usage tracker.
			conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);

			MMetadataField targetField = outputMetadata.getField(targetColumnName);
			// Only the copy is retyped; the input field keeps its type, and the comparison below
			// relies on that.
			targetField.setType(MMetadataFieldType.AUTODETECT);
			reformat.setProperty("transform", generateCTLCode(targetColumnName, inputMetadata, outputMetadata));
			// Because targetField was just set to AUTODETECT, this holds only when the input
			// column was already AUTODETECT; the transform was already generated against the copy
			// before this choice is made.
			if (inputField.getType() == targetField.getType()) {
				// reuse input metadata -- no need to add the copy to the graph
				outputMetadata = inputMetadata;
			} else {
				phase.getGraph().addMetadata(outputMetadata);
			}
		}
		
		return new BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
	}

	/**
	 * Catches any exception from the generator, reports it against the expression property and
	 * returns null, which the caller then stores as the transform.
	 */
	private String generateCTLCode(String targetColumnName, MMetadata inputMetadata, MMetadata outputMetadata) {
		try {
			return WranglerCTLGenerator.getGenericExpressionTransform(targetColumnName, expression, StepContext.of(this, inputMetadata, outputMetadata));
		} catch (Exception e) {
			reportConversionError("Could not convert step", e, PROPERTY_EXPRESSION);
			return null;
		}
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setTargetColumn(ExpressionTargetColumn targetColumn) {
		this.targetColumn = targetColumn;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(
				PROPERTY_EXPRESSION, expression,
				PROPERTY_TARGET_COLUMN, ExpressionTargetColumn.serialize(targetColumn)
				);
	}
	
	public static WStep fromProperties(Map<String, String> properties) {
		WExpression step = new WExpression();
		step.setExpression(properties.get(PROPERTY_EXPRESSION));
		step.setTargetColumn(ExpressionTargetColumn.deserialize(properties.get(PROPERTY_TARGET_COLUMN)));
		return step;
	}
	
}
