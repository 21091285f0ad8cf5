package org.aldetec.wrangler.job.model.step;

import java.util.Map;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Removes all non-numeric characters. A negative sign is kept only when it is
 * the first character; decimal separators are kept. However it is not
 * guaranteed that result value will be parsable (to the wanted data type)!
 */
public class WRemoveNonNumeric extends AbstractTransformationStep {
	
	public static final String STEP_TYPE = "REMOVE_NON_NUMERIC";
	
	/**
	 * The first character survives only if it is a minus sign, and the rest keeps just digits and
	 * dots. For example, "-1a2.3" gives "-" + "12.3" = "-12.3", while "a-5" gives "" + "5" = "5"
	 * because an inner minus is dropped.
	 */
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// when input value is null then simply overwrite it with null
		return convert(inputEdge, conversionContext,
				"$" + inputColumnName + " != null"
				+ " ? replace(substring($" + inputColumnName + ", 0, 1), \"[^-]\", \"\")"
				+ " + replace($" + inputColumnName + ",\"[^0-9.]\", \"\")"
				+ " : null");
	}
	
	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WRemoveNonNumeric step = new WRemoveNonNumeric();
		fromProperties(step, properties);
		return step;
	}

}
