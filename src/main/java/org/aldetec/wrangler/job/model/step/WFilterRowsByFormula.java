/*
 * Turns a formula-based row filter into a single REFORMAT component whose transform is generated
 * from the expression and the chosen filter action. The component sits between the incoming edge
 * and a new outgoing edge that carries the input metadata unchanged, since the step adds or
 * retypes no columns. The expression and the action are persisted as two properties and restored
 * by fromProperties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;
import org.aldetec.wrangler.job.model.step.property.FilterAction;

public class WFilterRowsByFormula extends WStep {
	public static final String STEP_TYPE = "FILTER_BY_FORMULA";
	
	public static final String PROPERTY_EXPRESSION = "expression";
	public static final String PROPERTY_FILTER_ACTION = "filterAction";

	private String expression;
	private FilterAction filterAction;

	@Override
	public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
		MPhase phase = inputEdge.getSourcePhase();
		
		MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());
		// Stays null if generation fails, so the component is still created and connected, and the
		// error is reported against the expression property.
		String ctlCode = null;
		try {
			// The action enum is passed by its constant name; a null filterAction throws inside
			// the try and is reported like any other generation failure.
			ctlCode = WranglerCTLGenerator.filterExpressionTransform(expression, filterAction.getAction().name(),
					StepContext.of(this, inputEdge.getMetadata()));
		} catch (Exception e) {
			reportConversionError("Could not convert filter code", e, PROPERTY_EXPRESSION);
		}
		reformat.setProperty("transform", ctlCode);
		inputEdge.connect(reformat, 0);
		return new BetweenStepEdge(reformat, 0, inputEdge.getMetadata(), getStage().getNumber(), getNumber());
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setFilterAction(FilterAction filterAction) {
		this.filterAction = filterAction;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(
				PROPERTY_EXPRESSION, expression,
				PROPERTY_FILTER_ACTION, FilterAction.serialize(filterAction)
				);
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WFilterRowsByFormula step = new WFilterRowsByFormula();
		step.setExpression(properties.get(PROPERTY_EXPRESSION));
		step.setFilterAction(FilterAction.deserialize(properties.get(PROPERTY_FILTER_ACTION)));
		return step;
	}

}
