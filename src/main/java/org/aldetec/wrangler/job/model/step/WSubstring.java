/*
 * Builds a CTL substring expression over the inherited input column from two extra text
 * properties, start position and length, and passes it to the inherited convert helper;
 * toProperties and fromProperties read and write these two keys on top of the base step's
 * properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

public class WSubstring extends AbstractTransformationStep {

    public static final String STEP_TYPE = "SUBSTRING";

    public static final String PROPERTY_STARTPOS_NAME = "startPosition";
    public static final String PROPERTY_LENGTH_NAME = "length";

    private String startPosition;
    private String length;

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public void setLength(String length) {
        this.length = length;
    }

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
        // Both values are spliced in verbatim, without parsing: column name, start 0 and length 3
        // give substring($name, 0, 3).
        return convert(inputEdge, conversionContext, "substring($" + inputColumnName + ", " + startPosition + ", " + length + ")");
    }

    @Override
	public String getType() {
        return STEP_TYPE;
    }

    @Override
	public SortedMap<String, String> toProperties() {
        // Starts from the map returned by the superclass and adds the two substring keys to it.
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_STARTPOS_NAME, startPosition);
        mergedProperties.put(PROPERTY_LENGTH_NAME, length);
        return mergedProperties;
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WSubstring step = new WSubstring();
        // Fills in the inherited properties before the two substring-specific ones.
        AbstractTransformationStep.fromProperties(step, properties);
        step.setStartPosition(properties.get(PROPERTY_STARTPOS_NAME));
        step.setLength(properties.get(PROPERTY_LENGTH_NAME));
        return step;
    }

}
