/*
 * Adds a new empty column of a chosen type at a chosen position. The graph gets a REFORMAT
 * component whose transform maps fields through by name. The output metadata is a copy of the
 * input with the new field inserted at the index given by the column position. The column name,
 * type and position round-trip through toProperties and fromProperties under three keys.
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
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;
import org.aldetec.wrangler.job.model.step.property.ColumnPosition;

public class WAddColumn extends WStep {
    public static final String STEP_TYPE = "ADD_COLUMN";
    public static final String PROPERTY_COLUMN_NAME = "columnName";
    public static final String PROPERTY_COLUMN_TYPE = "columnType";
    public static final String PROPERTY_COLUMN_POSITION = "columnPosition";

    private String columnName;
    private WPrimitiveType columnType;
    private ColumnPosition columnPosition;

    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // create a new component
        MPhase phase = inputEdge.getSourcePhase();
        // One id names both the component and the copied metadata, so the two can be matched in
        // the graph.
        String stepId = generateStepId();
        MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());

        // connect input edge to the component
        reformat.setProperty("transform", WranglerCTLGenerator.getStarMapTransform());
        // The transform is set first and the input edge is then attached to port 0, the single
        // input of the component.
        inputEdge.connect(reformat, 0);

        // compute output metadata based on input metadata and additional properties
        MMetadata inputMetadata = inputEdge.getMetadata();
        // An index of -1 means the column named by the position is not in the input. That case is
        // reported against the columnPosition property.
        int targetPosition = columnPosition.getMetadataFieldIndex(inputMetadata);
        if (targetPosition == -1) {
            this.reportConversionError("Column " + StringUtils.apostrophe(columnPosition.getColumnName()) + " doesn't exist", PROPERTY_COLUMN_POSITION);
        } else {
            // Input column usage is recorded only when the referenced column exists.
            columnPosition.reportUsedInputColumn(this, inputMetadata, conversionContext.getUsageTracker());
        }
        MMetadata newMetadata = copyMetadata(inputMetadata, stepId);
        // The stored wrangler type is mapped to the matching graph field type for the new field.
        MMetadataField newField =  new MMetadataField(columnName, null, MMetadataFieldType.fromWranglerType(columnType));
        newMetadata.addField(newField, targetPosition);

        // The new metadata is registered in the graph so the returned edge can carry it.
        phase.getGraph().addMetadata(newMetadata);

        // The next step consumes output port 0 with the extended metadata, tagged with this step's
        // stage and step numbers.
        return new MEdge.BetweenStepEdge(reformat, 0, newMetadata, getStage().getNumber(), getNumber());
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnType(WPrimitiveType columnType) {
        this.columnType = columnType;
    }

    public void setColumnPosition(ColumnPosition columnPosition) {
        this.columnPosition = columnPosition;
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        // The position is written through ColumnPosition.serialize, and fromProperties reads it
        // back with deserialize.
        return createProperties(
                PROPERTY_COLUMN_NAME, columnName,
                PROPERTY_COLUMN_TYPE, columnType.getName(),
                PROPERTY_COLUMN_POSITION, ColumnPosition.serialize(columnPosition)
        );
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WAddColumn step = new WAddColumn();
        // A missing key yields null, which is passed straight to the setter or the parsing helper.
        step.setColumnName(properties.get(PROPERTY_COLUMN_NAME));
        step.setColumnType(WPrimitiveType.fromName(properties.get(PROPERTY_COLUMN_TYPE)));
        step.setColumnPosition(ColumnPosition.deserialize(properties.get(PROPERTY_COLUMN_POSITION)));
        return step;
    }
}
