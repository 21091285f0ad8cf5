/*
 * Persisted base shared by file and connector sources. The type is fixed by the subclass
 * constructor and cannot change, while the id and name stay settable for JAXB and callers.
 */
package org.aldetec.wrangler.job.persistence.source;

import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.SourceTargetType;

/** Persisted source: common part of file and connector sources. */
@XmlType(propOrder = {"id", "name"})
public abstract class Source {

	private final SourceTargetType type;

	private String id;

	private String name;

	protected Source(SourceTargetType type) {
		this.type = type;
	}

	public SourceTargetType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
