// Stand-in for the ETL engine's DataRecordMetadata: a record's name, label, delimiters, quoting and ordered fields,
// with lookup by name and name normalisation.
package org.aldetec.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aldetec.util.string.StringUtils;

public class DataRecordMetadata implements Iterable<DataFieldMetadata>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String label;
	private String recordDelimiter;
	private String fieldDelimiter;
	private Character quoteChar;
	private boolean quotedStrings;
	private int skipSourceRows;
	private Boolean eofAsDelimiter;
	private final List<DataFieldMetadata> fields = new ArrayList<>();

	public DataRecordMetadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelOrName() {
		return label == null || label.isEmpty() ? name : label;
	}

	public String getRecordDelimiter() {
		return recordDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public Character getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
	}

	public boolean isQuotedStrings() {
		return quotedStrings;
	}

	public void setQuotedStrings(boolean quotedStrings) {
		this.quotedStrings = quotedStrings;
	}

	public int getSkipSourceRows() {
		return skipSourceRows;
	}

	public void setSkipSourceRows(int skipSourceRows) {
		this.skipSourceRows = skipSourceRows;
	}

	public Boolean getEofAsDelimiter() {
		return eofAsDelimiter;
	}

	public void setEofAsDelimiter(Boolean eofAsDelimiter) {
		this.eofAsDelimiter = eofAsDelimiter;
	}

	public void addFieldFast(DataFieldMetadata field) {
		fields.add(field);
	}

	/** Lookups are computed on demand, nothing to rebuild. */
	public void structureChanged() {
	}

	/** Makes the field names valid and unique; a renamed field without a label keeps its old name as label. */
	public void normalize() {
		String[] names = new String[fields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields.get(i).getName();
		}
		String[] normalized = StringUtils.normalizeNames(names);
		for (int i = 0; i < names.length; i++) {
			DataFieldMetadata field = fields.get(i);
			if (!normalized[i].equals(names[i])) {
				if (field.getLabel() == null) {
					field.setLabel(names[i]);
				}
				field.setName(normalized[i]);
			}
		}
	}

	public DataFieldMetadata[] getFields() {
		return fields.toArray(new DataFieldMetadata[0]);
	}


	public DataFieldMetadata getField(String name) {
		int position = getFieldPosition(name);
		return position < 0 ? null : fields.get(position);
	}

	public int getFieldPosition(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Iterator<DataFieldMetadata> iterator() {
		return fields.iterator();
	}
}
