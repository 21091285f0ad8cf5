/*
 * XML description of a wrangler job step type, bound by JAXB to a WranglerJobStep element using
 * field access and a fixed element order. After JAXB fills the fields it calls afterUnmarshal,
 * which replaces any property default starting with the placeholder prefix with a formatting
 * default. validate is a separate, explicit check: mandatory text fields must be non-empty and
 * both mandatory lists present, and then each property is passed to
 * StepDescriptorProperty.validate. equals and hashCode cover the same ten fields, so descriptors
 * compare and hash by content.
 */
package org.aldetec.wrangler.job.persistence.step;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.FormattingUtils;

@XmlRootElement(name = "WranglerJobStep")
@XmlType(propOrder = {"type", "className", "shortDescription", "longDescription", "label", "category", "supportsCondition", "applicableColumnTypes", "keywords", "properties" } )
@XmlAccessorType(XmlAccessType.FIELD)
public class StepDescriptor {
	
	// Marks a default value as a placeholder, and the text after it names the formatting default
	// to substitute: $PLACEHOLDER_DEFAULT_SERVER_TIMEZONE becomes
	// FormattingUtils.DEFAULT_TIMEZONE.
	private static String DEFAULT_PROPERTY_VALUE_PREFIX = "$PLACEHOLDER_DEFAULT_SERVER_";
		
	private String type;
	
	private String className;
	
	private String shortDescription;
	
	private String longDescription;
	
	private String label;
	
	private String category;
	
	private boolean supportsCondition;
	
	// Written as an applicableColumnTypes wrapper element holding one applicableColumnType element
	// per entry.
	@XmlElementWrapper
	@XmlElement(name = "applicableColumnType")
	private List<String> applicableColumnTypes;
	
	@XmlElementWrapper
	@XmlElement(name = "keyword")
	private List<String> keywords;
	
	// Optional: validate skips property checks when this is null, whereas applicableColumnTypes
	// and keywords must be non-null.
	@XmlElementWrapper
	@XmlElement(name = "property")
	private List<StepDescriptorProperty> properties;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String description) {
		this.shortDescription = description;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isSupportsCondition() {
		return supportsCondition;
	}

	public void setSupportsCondition(boolean supportsCondition) {
		this.supportsCondition = supportsCondition;
	}

	public List<String> getApplicableColumnTypes() {
		return applicableColumnTypes;
	}

	public void setApplicableColumnTypes(List<String> applicableColumnTypes) {
		this.applicableColumnTypes = applicableColumnTypes;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public List<StepDescriptorProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<StepDescriptorProperty> properties) {
		this.properties = properties;
	}

	// Hashes exactly the fields equals compares, so the two stay consistent; list fields compare
	// element by element in order.
	@Override
	public int hashCode() {
		return Objects.hash(applicableColumnTypes, category, className, keywords, longDescription, label, properties,
				shortDescription, supportsCondition, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StepDescriptor other = (StepDescriptor) obj;
		return Objects.equals(applicableColumnTypes, other.applicableColumnTypes)
				&& Objects.equals(category, other.category) && Objects.equals(className, other.className)
				&& Objects.equals(keywords, other.keywords) && Objects.equals(longDescription, other.longDescription)
				&& Objects.equals(label, other.label) && Objects.equals(properties, other.properties)
				&& Objects.equals(shortDescription, other.shortDescription)
				&& supportsCondition == other.supportsCondition && Objects.equals(type, other.type);
	}

	@Override
	public String toString() {
		return "StepDescriptor [type=" + type + ", className=" + className + ", shortDescription=" + shortDescription
				+ ", longDescription=" + longDescription + ", label=" + label + ", category=" + category
				+ ", supportsCondition=" + supportsCondition + ", applicableColumnTypes=" + applicableColumnTypes
				+ ", keywords=" + keywords + ", properties=" + properties + "]";
	}
	
	// StringUtils.isEmpty treats both null and empty strings as missing. The message includes
	// type, which reads null when type itself is the missing field.
	private void validateField(String value, String fieldName) {
		if(StringUtils.isEmpty(value)) {
			throw new IllegalStateException("Mandatory property '" + fieldName + "' in step " + type + " is missing");
		}
	}
	
	// Checks run in a fixed order and stop at the first failure with IllegalStateException, so
	// each call reports one missing field. Empty lists pass; only null lists fail.
	public void validate() {
		// mandatory fields:
		validateField(type, "type");						
		validateField(className, "className");						
		validateField(shortDescription, "shortDescription");						
		validateField(longDescription, "longDescription");						
		validateField(label, "label");						
		validateField(category, "category");
		if(applicableColumnTypes == null) {
			throw new IllegalStateException("Mandatory property 'applicableColumnTypes' in step " + type + " is missing");
		}
		if(keywords == null) {
			throw new IllegalStateException("Mandatory property 'keywords' in step " + type + " is missing");
		}
		if(properties != null) {
			for(StepDescriptorProperty property : properties) {
				property.validate(this);
			}
		}
	}
	
	// JAXB calls this after the object's fields are set, and it rewrites the property objects in
	// place. A default of $PLACEHOLDER_DEFAULT_SERVER_LOCALE becomes
	// FormattingUtils.DEFAULT_LOCALE, while a prefixed default with any other suffix becomes null.
	public void afterUnmarshal(Unmarshaller u, Object parent) {
		if(properties == null) {
			return;
		}
		// replace placeholders with default values:
		for(StepDescriptorProperty property : properties) {
			// The emptiness check comes first so startsWith is never called on a null default.
			if(!StringUtils.isEmpty(property.getDefaultValue()) && property.getDefaultValue().startsWith(DEFAULT_PROPERTY_VALUE_PREFIX)) {
				property.setDefaultValue(getPlaceholderDefaultValue(property.getDefaultValue().substring(DEFAULT_PROPERTY_VALUE_PREFIX.length())));
			}
		}
	}
	
	// Matching in the string switch is exact and case-sensitive; any suffix other than the two
	// cases falls through to null.
	private static String getPlaceholderDefaultValue(String placeholder) {
		switch(placeholder) {
		case "LOCALE":
			return FormattingUtils.DEFAULT_LOCALE;
		case "TIMEZONE":
			return FormattingUtils.DEFAULT_TIMEZONE;
		}		
		return null;
	}
}
