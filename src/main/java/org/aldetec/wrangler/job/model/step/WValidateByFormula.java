/*
 * Models a validation step whose rule is a user-written formula, and builds it as one REFORMAT
 * component in the job graph. Settings come in through fromProperties or the setters and go back
 * out through toProperties under the formula and errorMessage keys. convertToGraph adds the
 * component to the input edge's source phase and asks WranglerCTLGenerator for transform code
 * built from the formula, the message and the input metadata. It then wires the input edge into
 * the component and returns an edge out of it that carries the same metadata.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * WValidateByFormula step model implementation.
 */
public class WValidateByFormula extends WStep {

	public final static String STEP_TYPE = "VALIDATE_BY_FORMULA";

	public final static String PROPERTY_FORMULA = "formula";
	public final static String PROPERTY_ERROR_MESSAGE = "errorMessage";

	private String formula;
	private String errorMessage;

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// we need single REFORMAT component to implement the requested behaviour
		MPhase phase = inputEdge.getSourcePhase();
		MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());

		// construct the transformCode
		String ctlCode = null;
		// Any exception thrown while generating code, such as from a formula that won't convert,
		// is reported against the formula property.
		try {
			ctlCode = WranglerCTLGenerator.validateFormulaTransform(
					formula,
					errorMessage,
					StepContext.of(this, inputEdge.getMetadata()));
		} catch (Exception e) {
			reportConversionError("Could not convert formula code", e, PROPERTY_FORMULA);
		}

		reformat.setProperty("transform", ctlCode);

		// we keep the output edge from the input step
		inputEdge.connect(reformat, 0);

		// The output edge reuses the input metadata, so the record layout passes through this step
		// unchanged; the edge also carries this step's stage number and step number.
		return new MEdge.BetweenStepEdge(reformat, 0, inputEdge.getMetadata(), getStage().getNumber(), getNumber());
	}

	public void setFormula(String formula) {
		this.formula = formula;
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
				PROPERTY_FORMULA, formula,
				PROPERTY_ERROR_MESSAGE, errorMessage
		);
	}

	/**
	 * A key that is absent from the map leaves its field null, because Map.get returns null for
	 * it.
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WValidateByFormula step = new WValidateByFormula();

		step.setFormula(properties.get(PROPERTY_FORMULA));
		step.setErrorMessage(properties.get(PROPERTY_ERROR_MESSAGE));

		return step;
	}
}
