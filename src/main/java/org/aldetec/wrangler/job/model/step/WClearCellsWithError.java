/*
 * Clears cells of one column that hold errors. It adds a REFORMAT component whose transform comes
 * from WranglerCTLGenerator.getClearErrorsTransform and passes the input metadata through
 * unchanged. The column name is the step's only property.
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

public class WClearCellsWithError extends WStep {
    public static final String STEP_TYPE = "CLEAR_CELLS_WITH_ERROR";
    public static final String PROPERTY_INPUT_COLUMN_NAME = "inputColumnName";

    private String inputColumnName;

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        MPhase phase = inputEdge.getSourcePhase();
        MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());
        // The component is attached to the input edge before the column is looked up. A missing
        // column is therefore reported while the component is still added.
        inputEdge.connect(reformat, 0);
        MMetadata inputMetadata = inputEdge.getMetadata();
        MMetadataField sourceField = inputMetadata.getField(inputColumnName);
        if (sourceField == null) {
            this.reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", PROPERTY_INPUT_COLUMN_NAME);
        } else {
            // Usage is recorded only for a column that exists.
            conversionContext.getUsageTracker().reportUsedInputColumn(this, sourceField);
        }

        // The step context built from this step and the input metadata is passed along with the
        // column name to the transform generator.
        reformat.setProperty("transform",
                WranglerCTLGenerator.getClearErrorsTransform(inputColumnName, StepContext.of(this, inputMetadata)));
        // The column set is unchanged, so the outgoing edge reuses the input metadata object
        // instead of a copy.
        return new MEdge.BetweenStepEdge(reformat, 0, inputMetadata, getStage().getNumber(), getNumber());
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    public void setInputColumnName(String inputColumnName) {
        this.inputColumnName = inputColumnName;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        return createProperties(
                PROPERTY_INPUT_COLUMN_NAME, inputColumnName
        );
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WClearCellsWithError step = new WClearCellsWithError();
        step.setInputColumnName(properties.get(PROPERTY_INPUT_COLUMN_NAME));
        // A missing key leaves the column name null.
        return step;
    }
}
