/*
 * Abstract base holding component and property name constants for model subclasses.
 */
package org.aldetec.wrangler.job.model;

public abstract class WModelElement {

	protected static final String REFORMAT_COMPONENT = "REFORMAT";
	protected static final String TRANSFORM_PROPERTY = "transform";

}
