package org.aldetec.wrangler.graph.model;

/**
 * Graph parameter; a dynamic parameter has CTL code as its value. Parameters are equal when their names are.
 *
 */
public class MGraphParameter {

	private final String name;
	private final String value;
	private final boolean dynamic;

	public MGraphParameter(String name, String value, boolean dynamic) {
		this.name = name;
		this.value = value;
		this.dynamic = dynamic;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the name counts, so a dynamic and a static parameter with the same name are equal.
		// The name must not be null.
		return obj instanceof MGraphParameter && name.equals(((MGraphParameter) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
