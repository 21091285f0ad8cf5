/*
 * Models a step that checks a chosen set of columns for values, and builds it as a single REFORMAT
 * component. convertToGraph first looks up each selected column in the input edge's metadata,
 * reports any column it cannot find, and records each one in the usage tracker. It then asks
 * WranglerCTLGenerator for transform code built from the column list and the error message. The
 * input edge is connected to the component, and the returned edge carries the input metadata, so
 * later steps see the same columns. The column selection is stored in the properties map through
 * MultiColumnSelection serialize and deserialize.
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
import org.aldetec.wrangler.job.model.step.property.MultiColumnSelection;

/**
 * WValidateNotEmpty step model implementation.
 *
 * All input columns in the input edge are passed through to the output edge unchanged.
 *
 */
public class WValidateNotEmpty extends WStep {

	public final static String STEP_TYPE = "VALIDATE_NOT_EMPTY";

	public final static String PROPERTY_COLUMN_NAMES = "columnNames";
	public final static String PROPERTY_ERROR_MESSAGE = "errorMessage";

	private MultiColumnSelection columnNames;
	private String errorMessage;

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		MPhase phase = inputEdge.getSourcePhase();

		String stepId = generateStepId();

		MMetadata inputMetadata = inputEdge.getMetadata();

		// check whether all column names exist in the input metadata
		for (String columnName : columnNames.getColumnList()) {
			MMetadataField inputField = inputMetadata.getField(columnName);
			if (inputField == null) {
				reportConversionError("Column " + StringUtils.apostrophe(columnName) + " doesn't exist", PROPERTY_COLUMN_NAMES);
			}

			// Each selected column is recorded as used by this step in the conversion context's
			// usage tracker.
			conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
		}


		// we need single REFORMAT component to implement the requested behaviour
		MComponent reformat = phase.addComponent(stepId, "REFORMAT", getName());

		// construct the transformCode
		String ctlCode = null;
		// Only RuntimeException is caught here and reported against columnNames, whereas the
		// formula step catches any Exception.
		try {
			ctlCode = WranglerCTLGenerator.validateNotEmptyTransform(
					this.columnNames.getColumnList(),
					this.errorMessage,
					StepContext.of(this, inputMetadata));
		} catch (RuntimeException e) {
			reportConversionError("Could not convert validation code", e, PROPERTY_COLUMN_NAMES);
		}

		reformat.setProperty("transform", ctlCode);

		// we keep the output edge from the input step
		inputEdge.connect(reformat, 0);

		// Port 0 of the REFORMAT component is the step's output, and reusing inputMetadata keeps
		// the record layout the same as on input.
		return new MEdge.BetweenStepEdge(reformat, 0, inputMetadata, getStage().getNumber(), getNumber());
	}

	/**
	 * This setter takes the whole multi-column selection despite its singular name; fromProperties
	 * uses it to restore the columnNames key.
	 */
	public void setColumnName(MultiColumnSelection columnName) {
		this.columnNames = columnName;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(
				PROPERTY_COLUMN_NAMES, MultiColumnSelection.serialize(columnNames),
				PROPERTY_ERROR_MESSAGE, errorMessage
		);
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WValidateNotEmpty step = new WValidateNotEmpty();

		step.setColumnName(MultiColumnSelection.deserialize(properties.get(PROPERTY_COLUMN_NAMES)));
		step.setErrorMessage(properties.get(PROPERTY_ERROR_MESSAGE));

		return step;
	}
}
