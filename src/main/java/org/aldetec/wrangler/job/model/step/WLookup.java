/*
 * Converts a lookup step into graph components: the incoming rows and a referenced data source
 * each pass through their own REFORMAT, which appends string-typed copies of the key columns, and
 * these feed ports 0 and 1 of the join. The join outputs every input field followed by the chosen
 * lookup columns. The helper methods build the key and output metadata while filling name mappings
 * that are then handed to the CTL generator and to JoinKey.asHashJoinKey, so each mapping must be
 * populated before the transforms and the join key are generated. The source id, key and added
 * columns are persisted as three properties.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;
import org.aldetec.wrangler.job.model.JobModelConverter.UsageTracker;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.step.property.ColumnList;
import org.aldetec.wrangler.job.model.step.property.JoinKey;

/**
 * Adds columns from another source, matching rows by the lookup key
 * (left outer hash join).
 */
public class WLookup extends WSourceStep {
	public static final String STEP_TYPE = "LOOKUP";
	/**
	 * Component type used for the join itself; the two key converters are plain REFORMAT
	 * components.
	 */
	public static final String LOOKUP_COMPONENT = "EXT_HASH_JOIN";

	public static final String PROPERTY_SOURCE_ID = "lookupSourceId";
	public static final String PROPERTY_LOOKUP_KEY = "lookupKey";
	public static final String PROPERTY_ADDED_COLUMNS = "addColumns";

	/**
	 * Created eagerly so setSourceId can write the id straight into it; getSourceReferences
	 * returns this same object.
	 */
	private WSourceReference lookupSource = new WSourceReference();
	private JoinKey lookupKey;
	private ColumnList addedColumns;
	
	@Override
	public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
		MPhase phase = inputEdge.getSourcePhase();
		
		String stepId = generateStepId();
		String stepName = getName();
		
		MComponent lookup = phase.addComponent(stepId, LOOKUP_COMPONENT, stepName);
		
		lookup.setProperty("joinType", "leftOuter");
		
		// Master side: the step's incoming rows are routed through this converter instead of
		// straight into the join.
		MComponent lookupValues = phase.addComponent(stepId + "_VALUE_KEYS_CONVERTER",
				"REFORMAT", stepName);
		inputEdge.connect(lookupValues, 0);
		
		// The slave converter gets a source-style id built from the stage and step numbers rather
		// than the step id.
		String lookupKeysId = GraphModelUtils.generateSourceId(getStage().getNumber(), getNumber());
		MComponent lookupKeys = phase.addComponent(lookupKeysId + "_LOOKUP_KEYS_CONVERTER",
				"REFORMAT", stepName);
		// The metadata reads below take input edge 0 of lookupKeys, so this call must run first to
		// give it that edge.
		convertDataSource(lookupKeys, conversionContext.getUsageTracker(), PROPERTY_SOURCE_ID);
		
		List<String> masterFieldsList = new ArrayList<String>();
		Map<String, String> addedFieldsMapping = new HashMap<String, String>();
		// Fills masterFieldsList and addedFieldsMapping as a side effect; both are used for the
		// join's own transform further down.
		MMetadata outputMetadata = createOutputMetadata(inputEdge.getMetadata(),
				lookupKeys.getInputEdges().get(0).getMetadata(),
				masterFieldsList, addedFieldsMapping, conversionContext.getUsageTracker());
		phase.getGraph().addMetadata(outputMetadata);
		
		Map<String, String> masterKeysMapping = new HashMap<String, String>();
		// masterKeysMapping maps each master key column to its appended string copy and feeds both
		// this converter's transform and the join key.
		MMetadata valueKeysMetadata = createMetadataWithKeys(inputEdge.getMetadata(), lookupKey.getListOfMasterColumns(),
				masterKeysMapping, conversionContext.getUsageTracker());
		phase.getGraph().addMetadata(valueKeysMetadata);
		// Port 0 receives the master rows with keys; the two converter edges are told apart by the
		// suffixes _fromValues and _fromKeys.
		lookupValues.connectOutputEdge(0, lookup, 0, valueKeysMetadata, getStage().getNumber(), getNumber(), "_fromValues");
		lookupValues.setProperty("transform",
				WranglerCTLGenerator.getLookupKeysTransform(masterKeysMapping,
						StepContext.of(this, inputEdge.getMetadata(), outputMetadata)));
		
		Map<String, String> slaveKeysMapping = new HashMap<String, String>();
		MMetadata lookupKeysMetadata = createMetadataWithKeys(
				lookupKeys.getInputEdges().get(0).getMetadata(), lookupKey.getListOfSlaveColumns(),
				slaveKeysMapping, conversionContext.getUsageTracker());
		phase.getGraph().addMetadata(lookupKeysMetadata);
		lookupKeys.connectOutputEdge(0, lookup, 1, lookupKeysMetadata, getStage().getNumber(), getNumber(), "_fromKeys");
		// This transform is also given the master input and join output metadata, not the lookup
		// source's metadata.
		lookupKeys.setProperty("transform",
				WranglerCTLGenerator.getLookupKeysTransform(slaveKeysMapping,
						StepContext.of(this, inputEdge.getMetadata(), outputMetadata)));
		
		lookup.setProperty("transform", WranglerCTLGenerator.getLookupOutputTransform(masterFieldsList, addedFieldsMapping,
				StepContext.of(this, inputEdge.getMetadata(), outputMetadata)));

		// Built last, once both key mappings are complete.
		lookup.setProperty("joinKey", lookupKey.asHashJoinKey(masterKeysMapping, slaveKeysMapping));
		return new BetweenStepEdge(lookup, 0, outputMetadata, getStage().getNumber(), getNumber());
	}

	/**
	 * Copies the metadata and appends a STRING-typed copy of each key column ahead of the internal
	 * fields, recording original name to copy name in columnToKeyMapping; missing columns are
	 * reported against the lookup key property and skipped, leaving no mapping entry for them.
	 */
	private MMetadata createMetadataWithKeys(MMetadata inputMetadata, List<String> keyColumns,
			Map<String, String> columnToKeyMapping, UsageTracker usageTracker) {
		MMetadata outputMetadata = copyMetadata(inputMetadata, generateStepId() + "_withKeys",
				generateMetadataName("_withKeys"));
		
		// Example: 5 fields with 1 internal starts at index 4; keys a and b land at indexes 4 and
		// 5, keeping their configured order.
		int position = inputMetadata.getFields().size() - MMetadataField.INTERNAL_FIELDS.size();
		for (String keyColumnName : keyColumns) {
			MMetadataField field = inputMetadata.getField(keyColumnName);
			if (field == null) {
				reportConversionError("Column " + StringUtils.quote(keyColumnName) + " does not exist", PROPERTY_LOOKUP_KEY);
				continue;
			}
			usageTracker.reportUsedInputColumn(this, field);
			MMetadataField keyField = field.createCopy();
			keyField.setType(MMetadataFieldType.STRING);
			outputMetadata.addField(keyField, position);
			// The copy's name is read after addField, so the mapping holds whatever name the copy
			// carries in the output metadata.
			columnToKeyMapping.put(field.getName(), keyField.getName());
			position++;
		}
		return outputMetadata;
	}

	/**
	 * Copies the input metadata and inserts lookup columns before its internal fields;
	 * masterFieldsList receives every input field name, internal ones included, and
	 * addedFieldsMapping maps each lookup name to the inserted name.
	 */
	private MMetadata createOutputMetadata(MMetadata inputMetadata, MMetadata lookupMetadata, 
			List<String> masterFieldsList, Map<String, String> addedFieldsMapping, UsageTracker usageTracker) {
		MMetadata outputMetadata = copyMetadata(inputMetadata, generateStepId() + "_join",
				generateMetadataName("_join"));
		
		for (MMetadataField field : inputMetadata.getFields()) {
			masterFieldsList.add(field.getName());
		}
		
		int position = inputMetadata.getFields().size() - MMetadataField.INTERNAL_FIELDS.size();
		// When all columns are added, every non-internal lookup field is copied and none is
		// reported to the usage tracker; with an explicit list, each named column is looked up and
		// reported as used, while missing names are reported as errors and skipped.
		if (addedColumns.addAllColumns()) {
			for (MMetadataField field : lookupMetadata.getFields()) {
				if (field.isInternal()) {
					continue;
				}
				MMetadataField addedField = field.createCopy();
				outputMetadata.addField(addedField, position);
				addedFieldsMapping.put(field.getName(), addedField.getName());
				position++;
			}
		} else {
			for (String lookupColumnName : addedColumns.getColumnList()) {
				MMetadataField field = lookupMetadata.getField(lookupColumnName);
				if (field == null) {
					reportConversionError("Column " + StringUtils.quote(lookupColumnName) + " does not exist", PROPERTY_ADDED_COLUMNS);
					continue;
				}
				usageTracker.reportUsedInputColumn(this, field);
				MMetadataField addedField = field.createCopy();
				outputMetadata.addField(addedField, position);
				addedFieldsMapping.put(field.getName(), addedField.getName());
				position++;
			}
		}
		
		return outputMetadata;
	}
	

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	public void setSourceId(String lookupSourceId) {
		lookupSource.setId(lookupSourceId);
	}

	public void setLookupKey(JoinKey lookupKey) {
		this.lookupKey = lookupKey;
	}

	public void setAddedColumns(ColumnList addedColumns) {
		this.addedColumns = addedColumns;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(
				PROPERTY_SOURCE_ID, lookupSource.getId(),
				PROPERTY_LOOKUP_KEY, JoinKey.serialize(lookupKey),
				PROPERTY_ADDED_COLUMNS, ColumnList.serialize(addedColumns)
				);
	}

	public static WStep fromProperties(Map<String, String> properties) {
		WLookup step = new WLookup();
		step.setSourceId(properties.get(PROPERTY_SOURCE_ID));
		step.setLookupKey(JoinKey.deserialize(properties.get(PROPERTY_LOOKUP_KEY)));
		step.setAddedColumns(ColumnList.deserialize(properties.get(PROPERTY_ADDED_COLUMNS)));
		return step;
	}

	@Override
	public List<WSourceReference> getSourceReferences() {
		// Single-element list wrapping the same reference object that setSourceId updates.
		return Arrays.asList(lookupSource);
	}
	
}
