package org.aldetec.wrangler.job.model.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

/**
 * Splits one input column into a fixed number of new columns placed right after it. The input
 * column itself stays in the output.
 */
public class WSplit extends WStep {

    public static final String STEP_TYPE = "SPLIT";

    /**
     * Put between the source label and the part number, e.g. label "name" gives "name part 1",
     * "name part 2".
     */
    private static final String SUFFIX = " part ";

    public static final String PROPERTY_INPUT_COLUMN_NAME = "inputColumnName";
    public static final String PROPERTY_DELIMITER_NAME = "delimiter";
    public static final String PROPERTY_NUM_COLUMNS_NAME = "columns";

    private String inputColumnName;
    private String delimiter;
    /**
     * Number of part columns to add. Zero or a negative value adds none.
     */
    private int columns;

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {

        MPhase phase = inputEdge.getSourcePhase();

        // Get the input metadata and check if such field exists
        MMetadata inputMetadata = inputEdge.getMetadata();
        MMetadataField inputField = inputMetadata.getField(inputColumnName);
        if (inputField == null) {
            reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", PROPERTY_INPUT_COLUMN_NAME);
        }
        // Reached only when the field exists, because reportConversionError always throws.
        conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);

        // Create output metadata (METADATA)
        List<String> outputFieldNames = new ArrayList<String>();
        // Also fills outputFieldNames, which the CTL generator below needs, so this call must come
        // before it.
        MMetadata outputMetadata = createOutputMetadata(inputMetadata, outputFieldNames);
        phase.getGraph().addMetadata(outputMetadata);

        // Create the transformation component (COMPONENT)
        MComponent reformat = phase.addComponent(generateStepId(), WStep.TRANSFORMATION_COMPONENT, getName());

        // Generate CTL code
		String ctlCode = null;
		// Set to null first because the compiler cannot see that the catch branch always throws.
		try {
			ctlCode = WranglerCTLGenerator.getSplitColumnTransform(
					inputColumnName, delimiter, columns, outputFieldNames,
					StepContext.of(this, inputMetadata, outputMetadata));
		} catch (RuntimeException e) {
			// Only runtime failures of the generator are wrapped here. The missing-column error
			// above is thrown outside this try.
			reportConversionError("Could not convert text modification code",
					e, null);
		}
        reformat.setProperty("transform", ctlCode);

        // Connect input edge to the new component
        inputEdge.connect(reformat, 0);

        // Return new output edge
        return new BetweenStepEdge(reformat, 0, outputMetadata, getStage().getNumber(), getNumber());
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        return createProperties(
                PROPERTY_INPUT_COLUMN_NAME, inputColumnName,
                PROPERTY_DELIMITER_NAME, delimiter,
                PROPERTY_NUM_COLUMNS_NAME, Integer.toString(columns));
    }

    // setters for properties

    public void setInputColumnName(String inputColumnName) {
        this.inputColumnName = inputColumnName;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    // private helpers

    /**
     * Creates output metadata.
     */
    private MMetadata createOutputMetadata(MMetadata inputMetadata, List<String> outputColumnNames) {

        // The copy keeps every input field in its order, so input positions hold in the output
        // until parts are inserted.
        MMetadata outputMetadata = copyMetadata(inputMetadata, generateStepId());

        // Position of the current field; each part goes one slot after the previous one. For
        // fields a, b, c with b split into 2, parts land at 2 and 3: a, b, b part 1, b part 2, c.
        int index = 0;
        int partNum = 0;
        for (MMetadataField inputField : inputMetadata.getFields()) {
            // If we are not at selected field => go ahead
            if (!inputField.getName().equals(inputColumnName)) {
                index++;
                continue;
            }
            // We are at the selected field => process it
            for (int i = 0; i < columns; i++) {
                index++;
                partNum++;
                MMetadataField outputField = inputField.createCopy();
                outputMetadata.addField(outputField, index);
                // Renamed after insertion. The name actually assigned is read back from the
                // returned field.
                outputField = outputMetadata.renameField(outputField.getName(), inputField.getLabelOrName() + SUFFIX + partNum);
                outputColumnNames.add(outputField.getName());
            }
            // Only the first field with the selected name is split.
            break;
        }
        return outputMetadata;
    }

    /**
     * Creates an instance of the step using the given properties.
     *
     * @param properties  a map of step properties
     * @return  new instance of this step
     * @throws NumberFormatException if the properties don't contain a valid number representing the number of columns
     */
    public static WStep fromProperties(Map<String, String> properties) {
        WSplit step = new WSplit();
        step.setInputColumnName(properties.get(PROPERTY_INPUT_COLUMN_NAME));
        step.setDelimiter(properties.get(PROPERTY_DELIMITER_NAME));
        // A missing or non-numeric value makes parseInt throw NumberFormatException.
        step.setColumns(Integer.parseInt(properties.get(PROPERTY_NUM_COLUMNS_NAME)));
        return step;
    }

}
