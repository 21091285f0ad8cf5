/*
 * Holds the URL of one graph parameter file, fixed at construction.
 */
package org.aldetec.wrangler.graph.model;

public class MGraphParameterFile {

	private String fileUrl;

	public MGraphParameterFile(String fileUrl) {
		super();
		this.fileUrl = fileUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}
	
}
