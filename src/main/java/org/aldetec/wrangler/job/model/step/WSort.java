package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.data.Defaults;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.SortKey;

/**
 * Sort step: rows with an error in any sort key column skip sorting and come out ahead of the
 * sorted rows. It is built from EXT_FILTER, EXT_SORT and CONCATENATE components.
 */
public class WSort extends WStep {

	private static final String FIELD_LOCALE_PROPERTY = "locale";
	private static final String EXT_SORT_COMPONENT = "EXT_SORT";
	private static final String FILTER_COMPONENT = "EXT_FILTER";
	private static final String CONCATENATE_COMPONENT = "CONCATENATE";

	/**
	 * Same text as PROPERTY_SORT_KEY. This one names a component attribute, while
	 * PROPERTY_SORT_KEY names the serialized step property.
	 */
	public static final String SORT_KEY_ATTRIBUTE = "sortKey";
	public static final String FILTER_EXPRESSION_ATTRIBUTE = "filterExpression";

	public static final String STEP_TYPE = "SORT";
	public static final String PROPERTY_SORT_KEY = "sortKey";

	private SortKey sortKey;

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {

		MPhase phase = inputEdge.getSourcePhase();
		// All three components share this id; their names differ by suffix.
		String stepId = generateStepId();
		String stepName = getName();
		/**
		 * get the metadata of the input edge, reported usages of all sort keys
		 */
		MMetadata metadata = inputEdge.getMetadata();
		for (SortKey.SortColumn sortColumn : sortKey.getSortColumns()) {
			String columnName = sortColumn.getColumn();
			MMetadataField inputField = metadata.getField(columnName);
			if (inputField == null) {
				reportConversionError(
						"Column " + StringUtils.apostrophe(columnName) + " doesn't exist",
						PROPERTY_SORT_KEY);
				// A missing column is reported and is not passed to the usage tracker.
				continue;
			}
			conversionContext.getUsageTracker().reportUsedInputColumn(this, inputField);
		}

		/**
		 * Create EXT_FILTER component to separate all records with errors in
		 * fields given by sort keys. Those are passed to the CONCATENATE
		 * component ahead of the sorted records. The original edge is connected
		 * to EXT_FILTER component.
		 */
		MComponent filter = phase.addComponent(stepId, FILTER_COMPONENT, stepName + " filter");
		filter.setProperty(FILTER_EXPRESSION_ATTRIBUTE, isErrorInKeyColumnExpression());
		inputEdge.connect(filter, 0);
		
		/**
		 * Create CONCATENATE component that we will connect both branches to.
		 * This is the last component and its output is the output edge of
		 * this step.
		 */
		MComponent concatenate = phase.addComponent(stepId, CONCATENATE_COMPONENT, stepName + " concatenate");

		/**
		 * We want to pass error records that contains the error in fields
		 * given by sort keys. And of course we use the same metadata as the
		 * source one.
		 */
		filter.connectOutputEdge(0, concatenate, 0, metadata, getStage().getNumber(), getNumber(), "toConcatenate0");
		
		/**
		 * Prepare metadata for inputEdge of EXT_SORT component. We make a new
		 * copy of the metadata with sort locale property set, so the original
		 * metadata are not changed.
		 */
		MMetadata extSortInputMetadata = applySortLocale(metadata);
		// The locale-tagged copy is registered with the graph, because the edge into EXT_SORT
		// refers to it.
		phase.getGraph().addMetadata(extSortInputMetadata);
		/**
		 * Create EXT_SORT component connected to EXT_FILTER component with
		 * non-error records and to CONCATENATE component.
		 */
		MComponent extSort = phase.addComponent(stepId, EXT_SORT_COMPONENT, stepName + " sort");
		extSort.setProperty("sortKey", sortKey.asExtSortKey());
		// Filter port 1 carries the rows without key errors. Only this edge uses the locale-tagged
		// metadata.
		filter.connectOutputEdge(1, extSort, 0, extSortInputMetadata, getStage().getNumber(), getNumber(), "toSort");
		// The sorted output goes back to the original metadata, so the sort locale does not reach
		// later steps.
		extSort.connectOutputEdge(0, concatenate, 1, metadata, getStage().getNumber(), getNumber(), "toConcatenate1");

		/**
		 * Return edge from the latest CONCATENATE component. Output has the
		 * same metadata as the original input metadata.
		 */
		return new MEdge.BetweenStepEdge(concatenate, 0, metadata,
				getStage().getNumber(), getNumber());
	}

	/**
	 * Set sort locale property to metadata fields that are involved in sorting.
	 * 
	 * @param metadata
	 * @return a copy of the metadata with the sort locale set
	 */
	private MMetadata applySortLocale(MMetadata metadata) {
		// A copy, so the locale property is never written into the metadata shared with other
		// edges.
		MMetadata result = copyMetadata(metadata, generateStepId());
		for (SortKey.SortColumn col : sortKey.getSortColumns()) {
			MMetadataField field = result.getField(col.getColumn());
			field.getProperties().put(FIELD_LOCALE_PROPERTY, Defaults.Wrangler.DEFAULT_SORT_LOCALE);
		}
		return result;
	}

	/**
	 * The expression for the EXT_FILTER component that selects records with
	 * errors in sort key fields.
	 * 
	 * @return the CTL2 filter expression
	 */
	private String isErrorInKeyColumnExpression() {
		// Example: keys a and b give "//#CTL2", then "w__isError($in.0, 'a')", then "||
		// w__isError($in.0, 'b')". With no sort columns only the header line is produced.
		StringBuilder filterExpression = new StringBuilder("//#CTL2");
		boolean first = true;
		for (SortKey.SortColumn col : sortKey.getSortColumns()) {
			filterExpression.append("\n");
			if (!first) {
				// The first condition gets no leading operator, so the expression never starts
				// with "||".
				filterExpression.append("|| ");
			}
			filterExpression.append("w__isError($in.0, '" + col.getColumn() + "')");
			first = false;
		}
		return filterExpression.toString();
	}

	/**
	 * @param sortKey
	 *            sort key
	 */
	public void setSortKey(SortKey sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(PROPERTY_SORT_KEY, SortKey.serialize(sortKey));
	}

	/**
	 * Deserializes the step from the properties.
	 * 
	 * @param properties
	 *            the properties
	 * @return the step instance
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WSort step = new WSort();
		step.setSortKey(SortKey.deserialize(properties.get(PROPERTY_SORT_KEY)));

		return step;
	}
}
