/*
 * Turns a validation step into a REFORMAT component that reads one input column and passes records
 * on without adding a column. convertToGraph checks that the column exists, reports it to the
 * usage tracker, asks the subclass for CTL code built from the input metadata, and wires the
 * component after the input edge. toProperties and fromProperties store the column name and the
 * acceptEmpty flag as strings and read them back.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.exception.StepConversionException;

/** Base class for steps with one input and no output. */
public abstract class AbstractValidationStep extends WStep {

	public static final String PROPERTY_INPUT_COLUMN_NAME = "inputColumnName";
	public static final String PROPERTY_ACCEPT_EMPTY = "acceptEmpty";
	
	/** Input column name */
	protected String inputColumnName;
	/** Empty string is acceptable for this step, e.g. pattern matching. */
	protected boolean acceptEmpty;

	public void setInputColumnName(String inputColumnName) {
		this.inputColumnName = inputColumnName;
	}

	public void setAcceptEmpty(boolean acceptEmpty) {
		this.acceptEmpty = acceptEmpty;
	}

	/**
	 * @param inputEdge input edge
	 * @return returns edge on component output already connected
	 */
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		MPhase phase = inputEdge.getSourcePhase();
		MMetadata inputMetadata = inputEdge.getMetadata();
		
        MMetadataField inputField = inputMetadata.getField(inputColumnName);
        if (inputField == null) {
        	reportConversionError("Column " + StringUtils.apostrophe(inputColumnName) + " doesn't exist", PROPERTY_INPUT_COLUMN_NAME);
        }
        conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
		
		MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());
		String ctlCode = null;
		try {
			// StepConversionException is passed on as it is; any other runtime failure is reported
			// under the input column property.
			ctlCode = getTransformCode(inputMetadata);
		} catch (StepConversionException e) {
			throw e;
		} catch (RuntimeException e) {
			reportConversionError("Could not convert validation code", e, PROPERTY_INPUT_COLUMN_NAME);
		}
		reformat.setProperty("transform", ctlCode);
        inputEdge.connect(reformat, 0);
		// The output edge reuses the input metadata, since validation adds or changes no column.
		return new MEdge.BetweenStepEdge(reformat, 0, inputMetadata, getStage().getNumber(), getNumber());
	}

	protected abstract String getTransformCode(MMetadata inputMetadata);

	@Override
	public SortedMap<String, String> toProperties() {
		// Stores acceptEmpty as "true" or "false" so fromProperties can read it back.
		return WStep.createProperties(
				PROPERTY_INPUT_COLUMN_NAME, inputColumnName, 
				PROPERTY_ACCEPT_EMPTY, Boolean.toString(acceptEmpty));
	}
	
	public static void fromProperties(AbstractValidationStep step, Map<String, String> properties) {
		step.setInputColumnName(properties.get(PROPERTY_INPUT_COLUMN_NAME));
		// Boolean.valueOf yields false for a missing value or any value other than "true", so
		// acceptEmpty defaults to false.
		step.setAcceptEmpty(Boolean.valueOf(properties.get(PROPERTY_ACCEPT_EMPTY)));		
	}
}
