/*
 * Describes the record layout carried by graph edges: name, label, delimiters, quoting, rows to
 * skip and an ordered list of fields. Its id is reserved in the owning graph and its name is kept
 * unique there. Field names are normalized against the record's other names whenever fields are
 * added or renamed, and by the constructor. The createCopy variants produce new metadata in the
 * same graph with copied fields, then adapt them for caching, reject files or mapping input and
 * output. toEngineMetadata and fromEngineMetadata convert to and from the engine's
 * DataRecordMetadata.
 */
package org.aldetec.wrangler.graph.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.job.model.exception.NumberOfColumnsExceeededException;

public class MMetadata extends MIdentifiable {

	private MGraph graph;
	private String name;
	private String label;
	private String recordDelimiter;
	private Character fieldDelimiter;
	private Character quoteChar;
	private int skipSourceRows;
	private Boolean eofAsDelimiter;
	/**
	 * Stored by reference and changed in place by addField, removeField and normalize, so the list
	 * passed in must support add and remove.
	 */
	private List<MMetadataField> fields;

	public MMetadata(MGraph graph, String id, String name, String label, String recordDelimiter, Character fieldDelimiter, 
			Character quoteChar, int skipSourceRows, Boolean eofAsDelimiter, List<MMetadataField> fields) {
		super(graph.generateUniqueId(id));
		// graph must be assigned before setName, which reserves the name through it; normalize
		// runs last so that field names and the column limit are checked on the final list.
		this.graph = graph;
		this.label = label;
		setName(name); // makes sure name is unique in whole graph
		this.recordDelimiter = recordDelimiter;
		this.fieldDelimiter = fieldDelimiter;
		this.quoteChar = quoteChar;
		this.fields = fields;
		this.skipSourceRows = skipSourceRows;
		this.eofAsDelimiter = eofAsDelimiter;
		normalize();
	}

	public List<MMetadataField> getFields() {
		// A read-only view of the list; the field objects themselves stay mutable, which the
		// reject copies rely on when they change field types.
		return Collections.unmodifiableList(fields);
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		// The current name is released first so that setting the same name again does not get a
		// suffix; in the constructor this.name is still null and nothing is released.
		graph.removeUniqueName(this.name);
		String normalizedName = graph.generateUniqueName(name);
		// The label is overwritten only on a rename, not on first naming: renaming orders to
		// customers while customers is taken yields customers_1 with label orders.
		if (!name.equals(normalizedName) && this.name != null) {
			// the new name had to be changed, so the previous name is kept as label
			label = this.name;
		}
		this.name = normalizedName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getRecordDelimiter() {
		return recordDelimiter;
	}

	public Character getFieldDelimiter() {
		return fieldDelimiter;
	}

	public Character getQuoteChar() {
		return quoteChar;
	}

	public boolean getQuotedStrings() {
		return quoteChar != null;
	}

	public int getSkipSourceRows() {
		return skipSourceRows;
	}

	public Boolean getEofAsDelimiter() {
		return eofAsDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public void setFieldDelimiter(Character fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
	}

	public MMetadata createCopy(String newId) {
		return createCopy(newId, name);
	}

	public MMetadata createCopy(String newId, String newName) {
		// Fields go through MMetadataField.createCopy rather than being shared by reference.
		// Passing this metadata's own name gives the copy a suffixed name, since this instance
		// still holds that name.
		List<MMetadataField> copyFields = new ArrayList<>();
		for (MMetadataField field : fields) {
			copyFields.add(field.createCopy());
		}
		return new MMetadata(graph, newId, newName, label, recordDelimiter, fieldDelimiter, quoteChar, skipSourceRows, eofAsDelimiter, copyFields);
	}

	/**
	 * Creates metadata for data caching component, with no source rows skipped.
	 *
	 * @return copy of metadata
	 */
	public MMetadata createCopyForCaching(String newId) {
		MMetadata copy = createCopy(newId);
		// Set directly on the copy because there is no setter for skipSourceRows.
		copy.skipSourceRows = 0;
		return copy;
	}

	/**
	 * Creates metadata for reject file.
	 *
	 * @return copy of metadata
	 */
	public MMetadata createCopyForRejectFile(String newId) {
		MMetadata copy = createCopy(newId);
		
		// all fields are set as string
		for (MMetadataField field : copy.getFields()) {
			field.setType(MMetadataFieldType.STRING);
		}
		
		// contains errors and meta information about original row
		copy.addField(new MMetadataField("w__rejects1_messages", "Error message", MMetadataFieldType.STRING), 0, false);
		copy.addField(new MMetadataField("w__rejects2_columns", "Error column", MMetadataFieldType.STRING), 1, false);
		copy.addField(new MMetadataField("w__rejects3_steps", "Step", MMetadataFieldType.STRING), 2, false);
		copy.addField(new MMetadataField("w__rejects4_rowNum", "Source row number", MMetadataFieldType.LONG), 3, false);
		// Turns quoting on, which also makes getQuotedStrings return true.
		copy.setQuoteChar('"');
		return copy;
	}

	/**
	 * Modifies metadata for input and output file for mapping.
	 *
	 * Removes system fields and the original wranglerId field.
	 *
	 * @return copy of metadata
	 */
	public MMetadata modifyForMappingInputOutput(String newId) {
		MMetadata copy = createCopy(newId);
		copy.removeInternalFields();
		copy.removeField("wranglerId");
		return copy;
	}

	/**
	 * Creates metadata for mapping reject file.
	 *
	 * Contains all original fields as strings, preceded by error message, error column, step and source row number fields.
	 *
	 * @return copy of metadata
	 */
	public MMetadata modifyForMappingRejects(String newId) {
		MMetadata copy = createCopy(newId);
		copy.removeInternalFields();
		copy.removeField("wranglerId");

		// all fields are set as string
		for (MMetadataField field : copy.getFields()) {
			field.setType(MMetadataFieldType.STRING);
		}

		// contains errors and meta information about original row
		MMetadataField fieldErrorMessage = new MMetadataField("errorMessage", "Error message", MMetadataFieldType.STRING);
		// The first three fields are list containers, while sourceRowNumber stays a plain LONG.
		fieldErrorMessage.setContainerType(MMetadataFieldContainerType.LIST);
		copy.addField(fieldErrorMessage, 0, false);
		MMetadataField fieldErrorColumn = new MMetadataField("errorColumn", "Error column", MMetadataFieldType.STRING);
		fieldErrorColumn.setContainerType(MMetadataFieldContainerType.LIST);
		copy.addField(fieldErrorColumn, 1, false);
		MMetadataField fieldStep = new MMetadataField("step", "Step", MMetadataFieldType.STRING);
		fieldStep.setContainerType(MMetadataFieldContainerType.LIST);
		copy.addField(fieldStep, 2, false);
		copy.addField(new MMetadataField("sourceRowNumber", "Source row number", MMetadataFieldType.LONG), 3, false);
		return copy;
	}

	public final void normalize() {
		checkNumberOfColumns();
		// All names go to StringUtils.normalizeNames in one call, and each field then takes the
		// result at its own position.
		String[] fieldNames = fields.stream().map(f -> f.getName()).toArray(String[]::new);
		String[] normalizedNames = StringUtils.normalizeNames(fieldNames);
		for (int i = 0; i < normalizedNames.length; i++) {
			fields.get(i).normalize(normalizedNames[i]);
		}
	}

	public static void enhanceMetadata(MMetadata metadata) {
		// Applies each field's constraints, then appends w__sourceRowNum, w__errors and
		// w__stepGroupCondition after the last field, in that order, checking each against the
		// column limit as it is added.
		for (MMetadataField field : metadata.getFields()) {
			field.applyWranglerConstraints();
		}
		if (metadata.getFields().size() == 1 && metadata.fieldDelimiter == null) {
			metadata.fieldDelimiter = '|';
		}
		MMetadataField sourceRowNum = new MMetadataField("w__sourceRowNum", null, MMetadataFieldType.LONG);
		metadata.addField(sourceRowNum, metadata.getFields().size());
		MMetadataField errors = new MMetadataField("w__errors", null, MMetadataFieldType.VARIANT);
		metadata.addField(errors, metadata.getFields().size());
		MMetadataField stepGroupCondition = new MMetadataField("w__stepGroupCondition", null, MMetadataFieldType.BOOLEAN);
		metadata.addField(stepGroupCondition, metadata.getFields().size());
	}

	public MMetadataField getField(String fieldName) {
		for (MMetadataField field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	public void addField(MMetadataField field, int targetPosition) {
		addField(field, targetPosition, true);
	}

	private void addField(MMetadataField field, int targetPosition, boolean checkNumberOfColumns) {
		List<String> existingFieldNames = fields.stream().map(f -> f.getName()).collect(Collectors.toList());
		// The new name is normalized against the names already present; targetPosition must lie
		// between 0 and the current size, as List.add requires.
		String normalizedFieldName = StringUtils.normalizeNames(Collections.singletonList(field.getName()), existingFieldNames)[0];
		field.normalize(normalizedFieldName);
		fields.add(targetPosition, field);
		if (checkNumberOfColumns) {
			checkNumberOfColumns();
		}
	}


	public MMetadataField renameField(String oldFieldName, String newFieldName) {
		MMetadataField field = getField(oldFieldName);
		if (field == null) {
			return null;
		}

		List<String> existingFieldNames = fields.stream().map(f -> f.getName()).collect(Collectors.toList());
		// The field's current name is taken out of the existing names so the field is not compared
		// with itself.
		existingFieldNames.remove(oldFieldName);
		String normalizedFieldName = StringUtils.normalizeNames(Collections.singletonList(newFieldName), existingFieldNames)[0];
		field.rename(newFieldName, normalizedFieldName);
		return field;
	}

	private void checkNumberOfColumns() {
		int actualNumberOfColumns = fields.size();
		// trailing Wrangler internal columns are not counted
		for (int i = fields.size() - 1; (i >= 0) && fields.get(i).isInternal(); i--) {
			actualNumberOfColumns--;
		}

		// check if Wrangler can process such many columns
		if (actualNumberOfColumns > Defaults.Wrangler.MAX_NUMBER_OF_COLUMNS) {
			throw new NumberOfColumnsExceeededException(actualNumberOfColumns, Defaults.Wrangler.MAX_NUMBER_OF_COLUMNS);
		}
	}

	public MMetadataField removeField(String fieldName) {
		int removeIdx = -1;
		// The loop does not stop at the first match, so if several fields share the name the last
		// one is removed; the result is null when none matches.
		for (int i = 0; i < fields.size(); i++) {
			MMetadataField field = fields.get(i);
			if (field.getName().equals(fieldName)) {
				removeIdx = i;
			}
		}
		if (removeIdx != -1) {
			return fields.remove(removeIdx);
		}
		return null;
	}

	public void removeInternalFields() {
		// Each listed name removes at most one field.
		for (String internalField : MMetadataField.INTERNAL_FIELDS) {
			removeField(internalField);
		}
	}

	public void addIdField() {
		if (getField("wranglerId") == null) {
			// Inserted at position 0 with the column check, so this call can throw
			// NumberOfColumnsExceeededException.
			addField(new MMetadataField("wranglerId", null, MMetadataFieldType.LONG), 0);
		}
	}

	public void removeAllFields() {
		fields.clear();
	}

	public DataRecordMetadata toEngineMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(name);
		metadata.setLabel(label);
		metadata.setRecordDelimiter(recordDelimiter);
		// The engine delimiter is left unset when fieldDelimiter is null; quotedStrings follows
		// from whether quoteChar is set.
		if (fieldDelimiter != null) {
			metadata.setFieldDelimiter(fieldDelimiter.toString());
		}
		metadata.setQuoteChar(quoteChar);
		metadata.setQuotedStrings(getQuotedStrings());
		metadata.setSkipSourceRows(skipSourceRows);
		metadata.setEofAsDelimiter(eofAsDelimiter);
		for (MMetadataField mField : fields) {
			DataFieldMetadata field = mField.toEngineMetadataField();
			metadata.addFieldFast(field);
		}
		metadata.structureChanged();
		return metadata;
	}

	public static MMetadata fromEngineMetadata(DataRecordMetadata engine, MGraph graph, String id, boolean includeFields) {
		List<MMetadataField> fields = new ArrayList<>();
		// With includeFields false the result has no fields; the list is an ArrayList, so later
		// addField calls work.
		if (includeFields) {
			for (DataFieldMetadata enginefield : engine.getFields()) {
				MMetadataField field = MMetadataField.fromEngineFieldMetadata(enginefield);
				fields.add(field);
			}
		}
		// Only the first character of the engine's delimiter string is kept.
		Character fieldDelimiter = engine.getFieldDelimiter() == null ? null : engine.getFieldDelimiter().charAt(0);
		// The id and name pass through the constructor, so they may come back normalized or
		// suffixed.
		return new MMetadata(graph, id, engine.getName(), engine.getLabelOrName(), engine.getRecordDelimiter(), fieldDelimiter, engine.getQuoteChar(), engine.getSkipSourceRows(), engine.getEofAsDelimiter(), fields);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[");
		buffer.append("name=").append(name);
		buffer.append(", label=").append(label);
		buffer.append(", recordDelimiter=").append(recordDelimiter);
		buffer.append(", fieldDelimiter=").append(fieldDelimiter);
		buffer.append(", quoteChar=").append(quoteChar);
		buffer.append(", skipSourceRows=").append(skipSourceRows);
		buffer.append(", eofAsDelimiter=").append(eofAsDelimiter);
		buffer.append(", fields=").append(fields);
		buffer.append("]");
		return buffer.toString();
	}

}
