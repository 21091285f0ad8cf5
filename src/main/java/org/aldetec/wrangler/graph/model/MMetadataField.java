/*
 * Holds one field's name, optional label, type, container type and string properties, and converts
 * it to and from the engine's DataFieldMetadata. setType keeps the properties in step with the
 * type by dropping formatting on a type change and forcing decimal length and scale.
 * applyWranglerConstraints replaces INTEGER with LONG and NUMBER with DECIMAL, and
 * toEngineMetadataField throws for those two types. normalize and rename keep the original name as
 * the label when the normalized name differs. Fields whose name is in INTERNAL_FIELDS count as
 * internal.
 */
package org.aldetec.wrangler.graph.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.util.primitive.TypedProperties;
import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.FormattingUtils;

public class MMetadataField {
	
	public static final String ERRORS_FIELD = "w__errors";
	public static final String SOURCE_ROW_NUM_FIELD = "w__sourceRowNum";
	public static final String STEP_GROUP_CONDITION_FIELD = "w__stepGroupCondition";
	/**
	 * isInternal matches the field name against this unmodifiable list by exact string equality.
	 */
	public static final List<String> INTERNAL_FIELDS = Collections.unmodifiableList(Arrays.asList(
				SOURCE_ROW_NUM_FIELD,
				ERRORS_FIELD,
				STEP_GROUP_CONDITION_FIELD
			));
	
	/**
	 * Every DECIMAL field gets these values as its "length" and "scale" properties, stored as the
	 * strings "32" and "10".
	 */
	public final static int DECIMAL_PRECISION = 32;
	public final static int DECIMAL_SCALE = 10;
	
	private String name;
	private String label;
	private MMetadataFieldType type;
	private MMetadataFieldContainerType containerType;
	private Map<String, String> properties;
	
	public MMetadataField(String name, String label, MMetadataFieldType type) {
		// A fresh mutable map is needed because setType writes into it for DECIMAL.
		this(name, label, type, new HashMap<>());
	}
	
	/**
	 * The given map is stored as is, not copied, so later property changes also show in the
	 * caller's map; it must be non-null and mutable when type is DECIMAL.
	 */
	public MMetadataField(String name, String label, MMetadataFieldType type, Map<String, String> properties) {
		super();
		this.name = name;
		this.label = label;
		this.properties = properties;
		// setType runs last because it writes into properties; this.type is still null here, so no
		// formatting is removed.
		setType(type);
	}

	public String getName() {
		return name;
	}

	public MMetadataFieldType getType() {
		return type;
	}
	
	public void setType(MMetadataFieldType type) {
		// Skipped on the first assignment from a constructor and when the same type is set again.
		if (this.type != null && this.type != type) {
			// remove formatting info
			FormattingUtils.removeFormatting(this);
		}
		// Any length or scale already in the properties is overwritten with 32 and 10.
		if (type == MMetadataFieldType.DECIMAL) {
			properties.put("length", String.valueOf(DECIMAL_PRECISION));
			properties.put("scale", String.valueOf(DECIMAL_SCALE));
		}
		this.type = type;
	}

	public MMetadataFieldContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(MMetadataFieldContainerType containerType) {
		this.containerType = containerType;
	}

	public void applyWranglerConstraints() {
		if (getType() == MMetadataFieldType.INTEGER) {
			// not supported, use long instead
			this.type = MMetadataFieldType.LONG;
		} else if (getType() == MMetadataFieldType.NUMBER) {
			// not supported, use decimal instead
			this.type = MMetadataFieldType.DECIMAL;
		}
		
		// Covers both a NUMBER just converted and a field that was already DECIMAL.
		if (getType() == MMetadataFieldType.DECIMAL) {
			properties.put("length", String.valueOf(DECIMAL_PRECISION));
			properties.put("scale", String.valueOf(DECIMAL_SCALE));
		}		
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getLabelOrName() {
		if (StringUtils.isEmpty(label)) {
			return name;
		} else {
			return label;
		}
	}	
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public boolean hasProperty(String propertyName) {
		return properties.containsKey(propertyName);
	}
	
	/** Sets label to original name if differs from normalized one */
	protected void normalize(String normalizedName) {
		if (!name.equals(normalizedName)) {
			label = name;
			name = normalizedName;
		}
	}
	
	protected void rename(String name, String normalizedName) {
		this.name = name;
		// Clearing the label first keeps an earlier original name from surviving; the label stays
		// null if the new name is already normalized.
		this.label = null;
		normalize(normalizedName);
	}

	public MMetadataField createCopy() {
		// For a DECIMAL type the constructor first sets length and scale to 32 and 10, then putAll
		// overwrites them with the source's values; the copy gets its own map.
		MMetadataField copy = new MMetadataField(name, label, type);
		copy.properties.putAll(properties);
		copy.containerType = containerType;
		return copy;
	}
	
	/**
	 * The type must already be convertible, so INTEGER or NUMBER must first go through
	 * applyWranglerConstraints, otherwise toEngineType throws.
	 */
	public DataFieldMetadata toEngineMetadataField() {
		DataFieldMetadata field = new DataFieldMetadata(name, type.toEngineType(), null);
		field.setLabel(label);
		if (containerType != null) {
			// The container type is matched by constant name, so Enum.valueOf throws
			// IllegalArgumentException if the engine enum has no SINGLE, LIST or MAP constant.
			field.setContainerType(DataFieldContainerType.valueOf(containerType.name()));
		}
		for (Map.Entry<String, String> e : properties.entrySet()) {
			field.setProperty(e.getKey(), e.getValue());
		}
		return field;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[");
		buffer.append("name=").append(name);
		buffer.append(", label=").append(label);
		buffer.append(", type=").append(type);
		buffer.append(", properties={");
		
		// sort property keys
		TreeMap<String, String> sortedProperties = new TreeMap<>();
		sortedProperties.putAll(properties);
		
		boolean first = true;
		for (Map.Entry<String, String> e : sortedProperties.entrySet()) {
			if (first) {
				first = false;
			} else {
				buffer.append(", ");
			}
			buffer.append(e.getKey()).append("=").append(e.getValue());
		}
		buffer.append("}");
		buffer.append("]");
		
		return buffer.toString();		
	}
	
	/**
	 * Skips setType, so no decimal defaults are written and properties stays null until the caller
	 * assigns it.
	 */
	private MMetadataField(String name, MMetadataFieldType type) {
		super();
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Properties come only from the engine field, so a DECIMAL keeps the engine's length and scale
	 * rather than 32 and 10, and INTEGER or NUMBER is kept as is.
	 */
	public static MMetadataField fromEngineFieldMetadata(DataFieldMetadata engineField) {
		MMetadataField field = new MMetadataField(engineField.getName(),
				MMetadataFieldType.fromEngineType(engineField.getDataType()));
		field.label = engineField.getLabel();
		// TODO copy container type?
		field.properties = getFieldProperties(engineField);
		return field;
	}
	
	/**
	 * Returns all the properties that exists for given field.
	 * This includes also engine "locale", "format", "delimiter" and "timeZone" properties.
	 */
	private static Map<String, String> getFieldProperties(DataFieldMetadata field) {
		// Generic field properties are copied first as strings, so the four dedicated values added
		// below overwrite any entry with the same key.
		Map<String, String> allProperties = new HashMap<>();

		TypedProperties fieldProperties = field.getFieldProperties();
		fieldProperties.forEach((key, value) -> allProperties.put(key.toString(), value.toString()));
		if (!StringUtils.isEmpty(field.getLocaleStrFieldOnly())) {
			allProperties.put("locale", field.getLocaleStrFieldOnly());
		}
		if (field.hasFormat()) {
			allProperties.put("format", field.getFormatStr());
		}
		if (!StringUtils.isEmpty(field.getDelimiter())) {
			allProperties.put("delimiter", field.getDelimiter());
		}
		if (!StringUtils.isEmpty(field.getTimeZoneStrFieldOnly())) {
			allProperties.put("timeZone", field.getTimeZoneStr());
		}

		return allProperties;
	}

	public boolean isInternal() {
		return INTERNAL_FIELDS.contains(name);
	}
	
}
