// Stand-in for the ETL engine's DataFieldMetadata: a field's name, type, label, container type, nullability,
// format/locale/time zone/delimiter attributes and the bag of other properties.
package org.aldetec.metadata;

import java.io.Serializable;

import org.aldetec.util.primitive.TypedProperties;

public class DataFieldMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private DataFieldType dataType;
	private String label;
	private String delimiter;
	private String formatStr;
	private String localeStr;
	private String timeZoneStr;
	private boolean nullable = true;
	private DataFieldContainerType containerType = DataFieldContainerType.SINGLE;
	private final TypedProperties fieldProperties = new TypedProperties();

	public DataFieldMetadata(String name, DataFieldType type, String delimiter) {
		this.name = name;
		this.dataType = type;
		this.delimiter = delimiter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataFieldType getDataType() {
		return dataType;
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

	/**
	 * Sets a property: format, locale, timeZone and delimiter are the field's own attributes,
	 * every other key goes to the field properties. A null value unsets it.
	 */
	public void setProperty(String key, String value) {
		switch (key) {
		case "format":
			setFormatStr(value);
			break;
		case "locale":
			setLocaleStr(value);
			break;
		case "timeZone":
			setTimeZoneStr(value);
			break;
		case "delimiter":
			setDelimiter(value);
			break;
		default:
			if (value == null) {
				fieldProperties.remove(key);
			} else {
				fieldProperties.setProperty(key, value);
			}
		}
	}

	public TypedProperties getFieldProperties() {
		return fieldProperties;
	}

	public void setLocaleStr(String localeStr) {
		this.localeStr = localeStr;
	}

	public String getLocaleStrFieldOnly() {
		return localeStr;
	}

	public void setFormatStr(String formatStr) {
		this.formatStr = formatStr;
	}

	public boolean hasFormat() {
		return formatStr != null;
	}

	public String getFormatStr() {
		return formatStr;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setTimeZoneStr(String timeZoneStr) {
		this.timeZoneStr = timeZoneStr;
	}

	public String getTimeZoneStrFieldOnly() {
		return timeZoneStr;
	}

	public String getTimeZoneStr() {
		return timeZoneStr;
	}

	public DataFieldContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(DataFieldContainerType containerType) {
		this.containerType = containerType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
