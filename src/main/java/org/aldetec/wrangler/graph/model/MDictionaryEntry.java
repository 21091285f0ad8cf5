/*
 * Holds an immutable dictionary output entry. Equality and hash use only the name, so two entries
 * that differ just in type or content type count as duplicates in a set or map.
 */
package org.aldetec.wrangler.graph.model;

/**
 * Output entry of the graph dictionary. Entries are equal when their names are.
 *
 */
public class MDictionaryEntry {

	private final String name;
	private final String type;
	private final String contentType;

	public MDictionaryEntry(String name, String type, String contentType) {
		this.name = name;
		this.type = type;
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MDictionaryEntry && name.equals(((MDictionaryEntry) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
