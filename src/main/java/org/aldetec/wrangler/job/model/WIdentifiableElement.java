package org.aldetec.wrangler.job.model;

import org.aldetec.wrangler.graph.model.MComponent;

/** Model element identified by an id (jobs, sources, targets). */
public abstract class WIdentifiableElement extends WModelElement {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Indicates whether the element is loaded, i.e. not just a reference by id.
	 */
	public boolean isLoaded() {
		// Always true here.
		return true;
	}

	/**
	 * Converts the element to the graph, connecting it to the subgraph output.
	 */
	public void convert(MComponent subgraphOutput, String contextUrl, JobModelConverter.ConversionMode mode) {
		// By default conversion throws, so only subclasses that override this method can be
		// converted.
		throw new UnsupportedOperationException("Element " + id + " cannot be converted to graph");
	}

}
