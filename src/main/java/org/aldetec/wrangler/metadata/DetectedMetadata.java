package org.aldetec.wrangler.metadata;

import java.io.Serializable;

/**
 * Base for metadata detected from source data. It records only whether a header row was found.
 */
public abstract class DetectedMetadata implements Serializable {

	private static final long serialVersionUID = 5554987054083105277L;

	private boolean headerAvailable;
	
	protected DetectedMetadata(boolean headerAvailable) {
		this.headerAvailable = headerAvailable;
	}
	
	/**
	 * @return true if the source data contains a header row
	 */
	public boolean isHeaderAvailable() {
		return headerAvailable;
	}
	
}
