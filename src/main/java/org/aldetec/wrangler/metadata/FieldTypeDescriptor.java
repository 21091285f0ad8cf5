/*
 * Carries one guessed type for a cell or column, together with its format properties, and turns it
 * into a DataFieldMetadata. Guessers read the type, properties, null flag and header flag. The
 * name is set afterwards and becomes both the normalized field name and the label.
 */
package org.aldetec.wrangler.metadata;

import java.util.HashMap;
import java.util.Map;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.string.StringUtils;

public class FieldTypeDescriptor {

	protected static final String LOCALE = "locale";
	
    protected static final String FORMAT = "format";

	private String name;

	private DataFieldType type;

	private Map<String, String> properties;

	private boolean isNull;

	private boolean isHeader = false;

	public FieldTypeDescriptor(DataFieldType type, Map<String, String> properties) {
		this(type, properties, false);
	}

	public FieldTypeDescriptor(DataFieldType type, Map<String, String> properties, boolean isNull) {
		this.name = null;
		this.type = type;
		// A null map is replaced, so getProperties never returns null. A supplied map is kept as
		// the same instance, so later changes by the caller show through.
		if (properties == null) {
			properties = new HashMap<>();
		}
		this.properties = properties;
		this.isNull = isNull;
	}

	public DataFieldMetadata toMetadataField() {
		DataFieldMetadata dataField = new DataFieldMetadata(StringUtils.normalizeName(name), type, null);
		dataField.setLabel(name);

		switch (type) {
			case INTEGER:
			case LONG:
			case DATE:
				dataField.setLocaleStr(properties.get(LOCALE));
				dataField.setFormatStr(properties.get(FORMAT));
				break;
			case DECIMAL:
				dataField.setLocaleStr(properties.get(LOCALE));
				dataField.setFormatStr(properties.get(FORMAT));
				// the field length covers both the integer and the decimal digits
			    int length = Integer.parseInt(properties.get("length")) + Integer.parseInt(properties.get("scale"));
                // Properties must hold both length and scale as integer strings, or parseInt
                // throws NumberFormatException; for example, length 5 and scale 2 store length 7
                // with scale 2.
                dataField.setProperty("length", String.valueOf(length));
				dataField.setProperty("scale", properties.get("scale"));
				break;
			default:
				break;
		}
		
        // Applied after the switch, so a custom Excel format carries over for every type, not only
        // numbers and dates; null or empty values are skipped.
        String excelFormat = properties.get("w__customExcelFormat");
        if (!StringUtils.isEmpty(excelFormat)) {
            dataField.setProperty("w__customExcelFormat", excelFormat);
        }

		return dataField;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFieldType(DataFieldType type) {
		this.type = type;
	}

	public DataFieldType getFieldType() {
		return type;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public boolean isNull() {
		return isNull;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

}
