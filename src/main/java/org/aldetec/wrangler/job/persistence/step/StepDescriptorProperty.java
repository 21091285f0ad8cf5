/*
 * Describes one configurable property of a step descriptor as read from XML: its type, name,
 * display text, required and editable flags, allowed enum options, and a default value or hint.
 * Instances sit in StepDescriptor's properties list. StepDescriptor.afterUnmarshal may rewrite
 * defaultValue, and StepDescriptor.validate calls validate here with itself as parent so that
 * errors can name the step.
 */
package org.aldetec.wrangler.job.persistence.step;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.aldetec.util.string.StringUtils;

@XmlType(propOrder = {"type", "name", "label", "description", "required", "enumOptions", "editable", "defaultValue", "defaultHint" } )
@XmlAccessorType(XmlAccessType.FIELD)
public class StepDescriptorProperty {

	private StepPropertyType type;
	
	private String name;
	
	private String label;
	
	private String description;
	
	// Defaults to true, so a property whose XML has no required element is treated as mandatory.
	private boolean required = true;
	
	// Written as an enumOptions wrapper with one option element per entry; validate accepts it
	// null or empty.
	@XmlElementWrapper
	@XmlElement(name = "option")
	private List<StepPropertyEnumOption> enumOptions;
	
	private boolean editable = false;	// default
	
	private String defaultValue;
	
	private String defaultHint;

	public StepPropertyType getType() {
		return type;
	}

	public void setType(StepPropertyType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public List<StepPropertyEnumOption> getEnumOptions() {
		return enumOptions;
	}

	public void setEnumOptions(List<StepPropertyEnumOption> enumOptions) {
		this.enumOptions = enumOptions;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultHint() {
		return defaultHint;
	}

	public void setDefaultHint(String defaultHint) {
		this.defaultHint = defaultHint;
	}

	// Hashes exactly the fields equals compares.
	@Override
	public int hashCode() {
		return Objects.hash(defaultHint, defaultValue, description, enumOptions, label, name, required, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StepDescriptorProperty other = (StepDescriptorProperty) obj;
		return Objects.equals(defaultHint, other.defaultHint) && Objects.equals(defaultValue, other.defaultValue)
				&& Objects.equals(description, other.description) && Objects.equals(enumOptions, other.enumOptions)
				&& Objects.equals(label, other.label) && Objects.equals(name, other.name)
				&& required == other.required && type == other.type;
	}

	@Override
	public String toString() {
		return "StepDescriptorProperty [type=" + type + ", name=" + name + ", label=" + label + ", description="
				+ description + ", required=" + required + ", enumOptions=" + enumOptions + ", defaultValue="
				+ defaultValue + ", defaultHint=" + defaultHint + "]";
	}
	
	// Null and empty both fail; the message names this property and the parent step's type so the
	// failing entry can be found within its step.
	private void validateField(String value, String fieldName, StepDescriptor parentStep) {
		if(StringUtils.isEmpty(value)) {
			throw new IllegalStateException("Mandatory property '" + fieldName + "' in step property '" + name + "' in step '"+ parentStep.getType() + "' is missing");
		}
	}
	
	// Checks name, label and description, then type, and throws IllegalStateException at the first
	// failure. enumOptions, defaultValue and defaultHint are not checked, so a property with only
	// those four set passes.
	public void validate(StepDescriptor parentStep) {
		validateField(name, "name", parentStep);
		validateField(label, "label", parentStep);
		validateField(description, "description", parentStep);
		// type is an enum rather than a string, so a null check takes the place of the emptiness
		// check.
		if(type == null) {
			throw new IllegalStateException("Mandatory property 'type' in step property '" + name + "' in step '" + parentStep.getType() + "' is missing");
		}
	}
}
