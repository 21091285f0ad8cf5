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

/**
 * Add today date
 *
 */
public class WToday extends WStep {

    public static final String STEP_TYPE = "TODAY";

    public static final String PROPERTY_TARGET_COLUMN = "targetColumn";

    /**
     * Name of the graph parameter keeping the current date.
     */
    public static final String PARAMETER_CURRENT_DATE_NAME = "W__TODAY_PARAM";

    private ExpressionTargetColumn targetColumn;

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {

        // May be replaced below by the name the metadata actually assigns to a newly created
        // column.
        String targetColumnName = targetColumn.getTargetColumnName();

        // get phase
        MPhase phase = inputEdge.getSourcePhase();

        // generate step id
        String stepId = generateStepId();

        // add graph parameter if it is not already present
        if (!phase.getGraph().containsParamater(PARAMETER_CURRENT_DATE_NAME)) {
            // Added only once per graph, so all TODAY steps in one graph read the same timestamp.
            // This pattern must match the one passed to str2date in the transform below.
            phase.getGraph().addParameter(PARAMETER_CURRENT_DATE_NAME,
                    WranglerCTLGenerator.getCurrentDateParameterValue("yyyy-MM-dd HH:mm:ss.SSS"), true);
        }

        // create the transformation component (COMPONENT) and connect it to the input
        MComponent reformat = phase.addComponent(stepId, TRANSFORMATION_COMPONENT, getName());
        inputEdge.connect(reformat, 0);

        MMetadata outputMetadata;
        MMetadata inputMetadata = inputEdge.getMetadata();
        // The target column always ends up with DATE type, whether created or overwritten.
        MMetadataFieldType targetColumnDataType = MMetadataFieldType.DATE;

        // generate transform and parameters and output metadata
        if (targetColumn.getSelection() == ExpressionTargetColumn.Selection.CREATE_NEW) {

            // create new output metadata (METADATA) with added output field
            outputMetadata = copyMetadata(inputMetadata, stepId);
            phase.getGraph().addMetadata(outputMetadata);

            // initialize target field
            MMetadataField targetField = new MMetadataField(targetColumnName, null, targetColumnDataType);

            // Insert at the very end (before internal system fields)
            int targetPosition = outputMetadata.getFields().size() - MMetadataField.INTERNAL_FIELDS.size();
            // Placed after the last user column, before the internal fields.
            outputMetadata.addField(targetField, targetPosition);

            // get actual targetColumnName
            targetColumnName = targetField.getName();

        } else if (targetColumn.getSelection() == ExpressionTargetColumn.Selection.OVERWRITE) {
            // The existing column is overwritten. The input metadata is reused as output unless
            // the column type has to change.
            MMetadataField targetField = inputMetadata.getField(targetColumnName);
            outputMetadata = inputMetadata;

            if (targetField == null) {
                reportConversionError("Column " + StringUtils.apostrophe(targetColumnName) + " doesn't exist", PROPERTY_TARGET_COLUMN);
            }

            // Reached only with an existing field, because reportConversionError always throws.
            conversionContext.getUsageTracker().reportUsedInputColumn(this, targetField);

            // if the target column does not have DATE data type yet, we must create a new metadata and set the new type
            if (targetField.getType() != targetColumnDataType) {

                // Create new metadata
                outputMetadata = copyMetadata(inputMetadata, stepId);
                phase.getGraph().addMetadata(outputMetadata);

                // and update the type
                targetField = outputMetadata.getField(targetColumnName);
                // The field is taken from the copy, so the input metadata keeps its original type.
                targetField.setType(targetColumnDataType);
            }

        } else {
            reportConversionError("Unknown target column selection type: "  + targetColumn.getSelection().name(), PROPERTY_TARGET_COLUMN);
            // Never reached at run time; it keeps outputMetadata definitely assigned for the
            // compiler.
            outputMetadata = inputMetadata;
        }

        // generate transform using WranglerCTLGenerator
        reformat.setProperty(WStep.TRANSFORMATION_ATTRIBUTE,
                WranglerCTLGenerator.getGenericExpressionTransform(targetColumnName, "str2date(getParamValue(\"" +  PARAMETER_CURRENT_DATE_NAME + "\"), \"yyyy-MM-dd HH:mm:ss.SSS\")",
                        StepContext.of(this, inputMetadata, outputMetadata)));

        // return output edge
        return new BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
    }

    // setters for properties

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
                PROPERTY_TARGET_COLUMN, ExpressionTargetColumn.serialize(targetColumn) //
                );
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WToday step = new WToday();
        step.setTargetColumn(ExpressionTargetColumn.deserialize(properties.get(PROPERTY_TARGET_COLUMN)));
        return step;
    }

}
