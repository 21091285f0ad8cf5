/*
 * Removes columns by adding a REFORMAT component whose transform drops them, and returns an edge
 * whose metadata is a copy of the input without them. In REMOVE mode the selection lists the
 * columns to drop. In KEEP mode it lists the columns to keep, and the drop list is derived from
 * the input fields. Dropped columns that really existed are reported to the usage tracker, and the
 * step stores only the selection and the mode.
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
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.MultiColumnSelection;

public class WDeleteColumn extends WStep {

    public static final String STEP_TYPE = "DELETE_COLUMN";
    
    public static final String PROPERTY_COLUMN_NAME = "columnName";
    public static final String PROPERTY_MODE_NAME = "mode";

    /**
     * Set only through setMode, which maps every value other than exactly "KEEP" to REMOVE.
     */
    private static enum Mode {REMOVE, KEEP};
    
    private MultiColumnSelection columnName;
    private Mode mode;
    
    public WDeleteColumn() {
        super();
    }
    
    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        MPhase phase = inputEdge.getSourcePhase();
        String stepId = generateStepId();
        MMetadata inputMetadata = inputEdge.getMetadata();
        
        List<String> removeColumns;
        // mode must be non-null here; fromProperties always sets it through setMode.
        if (mode.equals(Mode.REMOVE)) {
            removeColumns = columnName.getColumnList();
        } else {
            // mode Keep. We have a list of columns to keep and we have to extract those to remove
            removeColumns = new ArrayList<>();
            for (MMetadataField inputColumn : inputMetadata.getFields()) {
                // Internal fields are never put in the drop list, so KEEP mode leaves them even
                // when unselected. Example: fields a, b, c plus an internal one with keep list [a]
                // gives drop list [b, c].
                if (!inputColumn.isInternal()) {
                    if (!columnName.getColumnList().contains(inputColumn.getName())) {
                        removeColumns.add(inputColumn.getName());
                    }
                }
            }
        }

        MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());
        // The transform is built from the same list later used to trim the metadata, so the
        // component and the output metadata agree.
        reformat.setProperty("transform", WranglerCTLGenerator.getDeleteColumnsTransform(removeColumns));
        inputEdge.connect(reformat, 0);

        MMetadata newMetadata = copyMetadata(inputMetadata, stepId);
        for (String removedColumnName : removeColumns) {
            // A non-null result means the field was present, so names the input lacks are skipped
            // and not reported. The field is read from inputMetadata because the copy no longer
            // has it.
            if (newMetadata.removeField(removedColumnName) != null) {
                conversionContext.getUsageTracker().reportUsedInputColumn(this, inputMetadata.getField(removedColumnName));
            }
        }
        phase.getGraph().addMetadata(newMetadata);
        // The output edge leaves port 0 of the new component, carries the trimmed metadata and is
        // tagged with the stage and step numbers.
        return new MEdge.BetweenStepEdge(reformat, 0, newMetadata, getStage().getNumber(), getNumber());
    }
    
    public void setColumnName(MultiColumnSelection columnName) {
        this.columnName = columnName;
    }
    
    /**
     * Matching is exact and case-sensitive: "KEEP" gives KEEP, while "keep", null or "" all give
     * REMOVE.
     */
    public void setMode(String mode) {
        if (StringUtils.isEmpty(mode)) {
            this.mode = Mode.REMOVE;
        } else if (mode.equals(Mode.KEEP.name())) {
            this.mode = Mode.KEEP;
        } else {
            this.mode = Mode.REMOVE;
        }
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    @Override
    public SortedMap<String, String> toProperties() {
        return createProperties(
                PROPERTY_COLUMN_NAME, MultiColumnSelection.serialize(columnName),
                PROPERTY_MODE_NAME, mode.name());
    }
    
    /**
     * Restores only the selection and the mode; unlike the transformation steps, no inherited
     * fromProperties is called.
     */
    public static WStep fromProperties(Map<String, String> properties) {
        WDeleteColumn step = new WDeleteColumn();
        step.setColumnName(MultiColumnSelection.deserialize(properties.get(PROPERTY_COLUMN_NAME)));
        step.setMode(properties.get(PROPERTY_MODE_NAME));
        return step;
    }

}
