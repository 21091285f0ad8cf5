package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

/**
 * "Test step metadata" step, used for testing purposes.<br>
 * It writes the metadata of the input edge into a new string column.
 *
 */
public class WTestMetadata extends WStep {

    public static final String STEP_TYPE = "TEST-STEP-METADATA";
    public static final String PROPERTY_COLUMN_NAME = "columnName";

    private String columnName;

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {

        MPhase phase = inputEdge.getSourcePhase();
        // One id names both the component and its output metadata.
        String stepId = generateStepId();

        // create the transformation component (COMPONENT)
        MComponent reformat = phase.addComponent(stepId, TRANSFORMATION_COMPONENT, getName());

        // connect input edge to the new component
        inputEdge.connect(reformat, 0);

        // create new output metadata (METADATA) with added output field
        MMetadata inputMetadata = inputEdge.getMetadata();
        MMetadata outputMetadata = copyMetadata(inputMetadata, stepId);
        // The copy must be registered with the graph because the output edge refers to it.
        phase.getGraph().addMetadata(outputMetadata);

        // create the target field
        MMetadataField targetField = new MMetadataField(columnName, null, MMetadataFieldType.STRING);

        // Insert at the very end (before internal system fields)
        int targetPosition = outputMetadata.getFields().size() - MMetadataField.INTERNAL_FIELDS.size();
        // Relies on internal fields being last. The new STRING column goes after the last user
        // column and before them.
        outputMetadata.addField(targetField, targetPosition);

        // get actual targetColumnName
        String targetColumnName = targetField.getName();

        // generate transform using WranglerCTLGenerator
        reformat.setProperty(WStep.TRANSFORMATION_ATTRIBUTE,
                WranglerCTLGenerator.getFirstRecordTransform(targetColumnName, metadataToString(inputMetadata),
                        StepContext.of(this, inputMetadata, outputMetadata)));
        // getFirstRecordTransform receives the serialized input metadata as the value for the new
        // column.
        return new BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
    }

    /**
     * Serializes the provided metadata. All internal fields are stripped out.
     *
     */
    private String metadataToString(MMetadata inputMetadata) {
        // Works on a copy so that stripping internal fields leaves the input metadata intact,
        // since the transform context still uses it. The copy is never added to the graph.
        MMetadata metadata = copyMetadata(inputMetadata, generateStepId());
        metadata.removeInternalFields();
        return metadata.toString();
    }


    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        return createProperties(
                PROPERTY_COLUMN_NAME, columnName //
                );
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WTestMetadata step = new WTestMetadata();
        // A missing key leaves the column name null.
        step.setColumnName(properties.get(PROPERTY_COLUMN_NAME));
        return step;
    }

}
