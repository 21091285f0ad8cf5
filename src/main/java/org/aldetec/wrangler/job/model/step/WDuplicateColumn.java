/*
 * Copies one column into a new column placed right after it. A REFORMAT component is added whose
 * transform assigns the source value to the target. The output metadata is a copy of the input
 * plus a new field with the source's type and a copy of its properties, and the returned edge
 * carries it from the component. Only the source and target names are saved as properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.HashMap;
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
import org.aldetec.wrangler.job.model.step.property.ColumnPosition;

public class WDuplicateColumn extends WStep {

    public static final String STEP_TYPE = "DUPLICATE_COLUMN";
    
    public static final String PROPERTY_SOURCE_COLUMN_NAME = "sourceColumnName";
    public static final String PROPERTY_TARGET_COLUMN_NAME = "targetColumnName";

    private String sourceColumnName;
    private String targetColumnName;
    
    public WDuplicateColumn() {
        super();
    }
    
    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        MPhase phase = inputEdge.getSourcePhase();
        String stepId = generateStepId();
        // The component is created and connected before the source column is checked, so it is
        // already in the phase when the check reports an error.
        MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());
        
        inputEdge.connect(reformat, 0);
        
        MMetadata inputMetadata = inputEdge.getMetadata();
        
        MMetadataField sourceField = inputMetadata.getField(sourceColumnName);
        if (sourceField == null) {
            reportConversionError("Column " + StringUtils.apostrophe(sourceColumnName) + " doesn't exist", PROPERTY_SOURCE_COLUMN_NAME);
        } else {
            // The source column is reported as used only when it was found.
            conversionContext.getUsageTracker().reportUsedInputColumn(this, sourceField);
        }
        /*
         * put the target field right after the source field.
         */
        ColumnPosition targetColumnPosition = ColumnPosition.deserialize("AFTER:" + sourceColumnName);
        int targetPosition = targetColumnPosition.getMetadataFieldIndex(inputMetadata);
        
        MMetadata outputMetadata = copyMetadata(inputMetadata, stepId);
        
        // The new HashMap keeps the target's property map separate from the source's, so later
        // edits to one do not show in the other.
        MMetadataField targetField = new MMetadataField(targetColumnName, null, sourceField.getType(), new HashMap<>(sourceField.getProperties()));
        outputMetadata.addField(targetField, targetPosition);
        phase.getGraph().addMetadata(outputMetadata);
        // Read from the field after addField rather than from targetColumnName, so the transform
        // uses the name the metadata actually holds.
        String normalizedTargetColumnName = targetField.getName();
        
        // StepContext gives the generator the step with both input and output metadata.
        reformat.setProperty("transform", WranglerCTLGenerator.getDuplicateColumnTransform(normalizedTargetColumnName, sourceField.getName(), StepContext.of(this, inputMetadata, outputMetadata)));
        
        return new MEdge.BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
    }
    
    public void setSourceColumnName(String sourceColumnName) {
        this.sourceColumnName = sourceColumnName;
    }

    public void setTargetColumnName(String targetColumnName) {
        this.targetColumnName = targetColumnName;
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    @Override
    public SortedMap<String, String> toProperties() {
        return createProperties(
                PROPERTY_SOURCE_COLUMN_NAME, sourceColumnName,
                PROPERTY_TARGET_COLUMN_NAME, targetColumnName);
    }
    
    /**
     * Restores only the two column names; no inherited fromProperties is called here.
     */
    public static WStep fromProperties(Map<String, String> properties) {
        WDuplicateColumn step = new WDuplicateColumn();
        step.setSourceColumnName(properties.get(PROPERTY_SOURCE_COLUMN_NAME));
        step.setTargetColumnName(properties.get(PROPERTY_TARGET_COLUMN_NAME));
        return step;
    }

}
