/*
 * Contract for model objects whose name can be read and replaced.
 */
package org.aldetec.wrangler.job.model;

public interface Named {

	public String getName();
	
	public void setName(String name);
}
