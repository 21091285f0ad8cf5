package org.aldetec.wrangler.job.model.step;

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
import org.aldetec.wrangler.job.model.format.WPrimitiveType;
import org.aldetec.wrangler.job.model.step.property.ColumnPosition;
import org.aldetec.wrangler.job.model.step.property.SimpleTargetColumn;
import org.aldetec.wrangler.job.persistence.step.StepRepository;

/** Base class for steps with one input and one parametrized output column. */
public abstract class AbstractTransformationStep extends WStep {
	
	public static final String PROPERTY_INPUT_COLUMN_NAME = "inputColumnName";
	public static final String PROPERTY_TARGET_COLUMN = "targetColumn";
	
	/** Input column name */
	protected String inputColumnName;
	/** Output column definition */
	protected SimpleTargetColumn targetColumn;
	
	public void setInputColumnName(String inputColumnName) {
		this.inputColumnName = inputColumnName;
	}

	public void setTargetColumn(SimpleTargetColumn targetColumn) {
		this.targetColumn = targetColumn;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		// The keys written here are the same constants that fromProperties reads back.
		SortedMap<String, String> mergedProperties = WStep.createProperties();
		mergedProperties.put(PROPERTY_INPUT_COLUMN_NAME, inputColumnName);
		mergedProperties.put(PROPERTY_TARGET_COLUMN, SimpleTargetColumn.serialize(targetColumn));
		return mergedProperties;
	}
	
	/**
	 * The inverse of toProperties. A missing key yields a null column name or whatever deserialize
	 * returns for null.
	 */
	public static void fromProperties(AbstractTransformationStep step, Map<String, String> properties) {
		step.setInputColumnName(properties.get(PROPERTY_INPUT_COLUMN_NAME));
		step.setTargetColumn(SimpleTargetColumn.deserialize(properties.get(PROPERTY_TARGET_COLUMN)));
	}

	/**
	 * Return CTL code for this step. Expected is code that contains function transform(DataRecord) and optionally function init()<br>
	 * @param targetColumnName name of affected column on output
	 * @param expression source expression for this transformation 
	 * @param inputMetadata metadata on component input
	 * @param outputMetadata metadata on component output
	 * 
	 * @return code connecting all init code and transform() code to transform input to output.
	 */
	protected String getTransformCode(String targetColumnName, String expression, MMetadata inputMetadata, MMetadata outputMetadata) {
		return WranglerCTLGenerator.getGenericExpressionTransform(targetColumnName, expression, StepContext.of(this, inputMetadata, outputMetadata));
	}
	
	/**
	 * Return initiation code for this step which will be used after CTL transformation code in REFORMAT component
	 * @param conversionContext 
	 * 
	 * @return
	 */
	protected String getInitCode(JobModelConverter.ConversionContext conversionContext) {
		// Empty by default. The result is appended after the transform code in convert.
		return "";
	}
	
	/**
	 * Create REFORMAT component from edge with its code. The {@link #getTransformCode(String, String, MMetadata, MMetadata)} method will be used for creating transform code.
	 * The {@link #getInitCode(JobModelConverter.ConversionContext)} method will be used for creating init code section.<br>  
	 * @param inputEdge input edge
	 * @param conversionContext 
	 * @param expression source expression for this step
	 * 
	 * @return returns edge on component output
	 */
	public MEdge.BetweenStepEdge convert(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext, String expression) {
		// Keeps the input column's type for an overwritten column and does not copy field
		// properties.
		return convert(inputEdge, conversionContext, expression, null, false);
	}
	
	/**
	 * Create REFORMAT component from edge with its code. The {@link #getTransformCode(String, String, MMetadata, MMetadata)} method will be used for creating transform code.
	 * The {@link #getInitCode(JobModelConverter.ConversionContext)} method will be used for creating init code section.<br> 
	 * @param inputEdge input edge
	 * @param conversionContext 
	 * @param expression source expression for this step
	 * @param resultType use specified result type even for the overwriting target column  
	 * 
	 * @return returns edge on component output
	 */
	public MEdge.BetweenStepEdge convert(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext, String expression, MMetadataFieldType resultType) {
		return convert(inputEdge, conversionContext, expression, resultType, false);
	}
	
	/**
	 * Create REFORMAT component from edge with its code. The {@link #getTransformCode(String, String, MMetadata, MMetadata)} method will be used for creating transform code.
	 * The {@link #getInitCode(JobModelConverter.ConversionContext)} method will be used for creating init code section.<br> 
	 * 
	 * @param inputEdge input edge
	 * @param conversionContext 
	 * @param expression source expression for this step
	 * @param resultType use specified result type even for the overwriting target column  
	 *  @param copyProperties
	 * @return returns edge on component output
	 */
	public MEdge.BetweenStepEdge convert(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext, String expression, MMetadataFieldType resultType, boolean copyProperties) {
		MPhase phase = inputEdge.getSourcePhase();
		String stepId = generateStepId();
		MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());
		// The input edge is connected before the column checks run.
		inputEdge.connect(reformat, 0);

		MMetadata outputMetadata;
		MMetadata inputMetadata = inputEdge.getMetadata();
		String targetColumnName;

        // input field name and type checks
        MMetadataField inputField = inputMetadata.getField(inputColumnName);
        // A missing input column is reported against the input column property.
        if (inputField == null) {
        	reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", PROPERTY_INPUT_COLUMN_NAME);
        } else {
        	WPrimitiveType actualType = WPrimitiveType.fromGraphType(inputField.getType());
        	List<String> applicableTypeNames = StepRepository.getStepDescriptor(getType()).getApplicableColumnTypes();
        	// The column's primitive type must be one of the applicable types listed in the step
        	// descriptor.
        	if(!applicableTypeNames.stream()
        			.map(WPrimitiveType::fromName)
        			.anyMatch(type -> type == actualType)) {
        		reportConversionError("Incompatible column data type [" + actualType.getName() + "], allowed types are: " + applicableTypeNames, PROPERTY_INPUT_COLUMN_NAME);
        	}
        	// Usage is reported only for a column that exists.
        	conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
        }
		
		if (targetColumn.getSelection() == SimpleTargetColumn.Selection.OVERWRITE) {
			// Overwriting reuses the input metadata instance. A copy is made only when the result
			// type differs, so the input edge's metadata is left unmodified.
			outputMetadata = inputMetadata;
			// usually, targetColumn type = inputColumn type. Sometimes we can change it even if targetColumn == inputColumn, e.g. if we know a casting will always succeed.
			// if we do so, let's create a new metadata instance first.
			if (resultType != null && inputField.getType() != resultType) {
				outputMetadata = copyMetadata(inputMetadata, stepId);
				MMetadataField field = outputMetadata.getField(inputColumnName);
				field.setType(resultType);
				phase.getGraph().addMetadata(outputMetadata);
			}
			targetColumnName = inputColumnName;
		} else {
			// A new column always needs a copy, because a field is added to it.
			outputMetadata = copyMetadata(inputMetadata, stepId);

			// Without an explicit result type, the new column takes the input column's type.
			MMetadataFieldType targetColumnType = resultType != null ? resultType : inputField.getType();
			MMetadataField targetField = null;
			
			if(copyProperties) {
				// With copyProperties, the new field carries over the input field's properties.
				targetField = new MMetadataField(targetColumn.getTargetColumnName(), null, targetColumnType, inputField.getProperties());
			} else {
				targetField = new MMetadataField(targetColumn.getTargetColumnName(), null, targetColumnType);
			}
			// The new column is positioned after the input column, using the "AFTER:"
			// column-position form.
			ColumnPosition targetColumnPosition = ColumnPosition.deserialize("AFTER:" + inputColumnName);
			int targetPosition = targetColumnPosition.getMetadataFieldIndex(outputMetadata);
			outputMetadata.addField(targetField, targetPosition);
			phase.getGraph().addMetadata(outputMetadata);
			targetColumnName = targetField.getName();
		}
		
		
		// The init code is appended after the transform code in a single transform string.
		String ctlCode = getTransformCode(targetColumnName, expression, inputMetadata, outputMetadata) + getInitCode(conversionContext);
		reformat.setProperty("transform", ctlCode);
		// The output edge carries the output metadata along with this step's stage and step
		// numbers.
		return new MEdge.BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
	}
}
