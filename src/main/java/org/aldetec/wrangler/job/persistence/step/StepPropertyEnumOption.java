/*
 * One persisted choice of an ENUM step property. Field access lets JAXB fill the private fields
 * without setters. Two options are equal only when both value and label match, with two nulls
 * counting as a match. The getClass() test means a subclass instance never equals a base instance.
 */
package org.aldetec.wrangler.job.persistence.step;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** One option of an ENUM step property: the stored value and its label. */
@XmlType(propOrder = {"value", "label"})
@XmlAccessorType(XmlAccessType.FIELD)
public class StepPropertyEnumOption {

	private String value;

	private String label;

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal options land in the same hash
		// bucket.
		return Objects.hash(label, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StepPropertyEnumOption other = (StepPropertyEnumOption) obj;
		return Objects.equals(label, other.label) && Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return "StepPropertyEnumOption [value=" + value + ", label=" + label + "]";
	}

}
